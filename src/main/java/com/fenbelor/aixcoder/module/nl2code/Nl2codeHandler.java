/*
 * Decides whether the caret is in a place where code can be generated from natural language, and
 * starts or cancels the generation task. The judgement methods post an EntitySub event on the
 * shared greenrobot EventBus, where init registers a PsiSub subscriber, and read the answer back
 * from that same event object. Until init has run they report NO_EVENT_BUS. doExecute either
 * cancels a running task or, on a pooled thread, checks the comment and method context and then
 * launches an XLTask. It stores that task under editor user-data keys, which cancelTask later
 * reads and clears. getComment pulls the comment text that ends just before an offset.
 */
package com.fenbelor.aixcoder.module.nl2code;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.PsiTreeUtil;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.enterprise.AixConfig;
import com.fenbelor.aixcoder.module.common.bus.AnalysisBus;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;
import com.fenbelor.aixcoder.module.nl2code.psi.EntitySub;
import com.fenbelor.aixcoder.module.nl2code.psi.PsiSub;
import com.fenbelor.aixcoder.module.nl2code.xl.XLTask;
import com.fenbelor.aixcoder.module.stat.RemotePredictionExitCode;
import com.fenbelor.aixcoder.module.stat.RemotePredictionTracker;
import com.fenbelor.aixcoder.toolWindow.view.SuperParam;
import com.fenbelor.aixcoder.util.cache.Cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

public class Nl2codeHandler {
    String action=null;
    /**
     * Shared bus that stays null until init runs; every judgement method checks it first.
     */
    public static EventBus bus;

    /**
     * Holds the task that is running now and is cleared on cancel; lastNl2CodeTaskKey keeps the
     * most recent task even after cancel, so a stop code can still be set on it.
     */
    public static final Key<GenerateTasks> nl2CodeTaskKey = Key.create("Nl2codeTask");
    public static final Key<GenerateTasks> lastNl2CodeTaskKey = Key.create("LastNl2codeTask");

    public static final Key<Integer> nl2CodeTaskBlankKey = Key.create("nl2CodeTaskBlankKey");
    public static final Key<Integer> nl2codeOffsetKey = Key.create("nl2codeOffsetKey");

    public static final Key<JBPopup> nl2CodeHelpKey = Key.create("nl2CodeHelpKey");
    public static final Key<Cache<String, RemoteResult>> nl2CodeEditorCacheKey = Key.create("nl2CodeEditorCacheKey");
    public static final Key<Cache<String, RemoteResult>> xlEditorCacheKey = Key.create("xlEditorCacheKey");

    public static boolean isOpenNl2code(){
        if (AnalysisBus.getInstance().isEnable()) return true;
        return false;
    }

    /**
     * Must run before any judgement method, or they all return their NO_EVENT_BUS result.
     */
    public static void init() {
        bus = EventBus.getDefault();
        PsiSub psiSub = new PsiSub();
        bus.register(psiSub);
    }

    public static PsiElement getCurrentElement(Editor editor) {
        return AixApplication.runReadAction(() -> {
            Project project = editor.getProject();
            if (project == null || project.isDisposed()) {
                return null;
            }
            PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
            if (psiFile == null) {
                return null;
            }
            // Looks at offset minus one so the element is the one just left of the caret, not the
            // one after it.
            PsiElement element = psiFile.findElementAt(editor.getCaretModel().getOffset()-1);
            return element;
        });
    }

    public static boolean isComment(Editor editor) {
        return isCommentElement(editor).isComment();
    }

    /**
     * The result is read straight after post, so it is only set if the subscriber fills it in
     * during the post call itself.
     */
    public static CommentElementHolder isCommentElement(Editor editor) {
        if (bus == null) return CommentElementHolder.failed(CommentJudgement.NO_EVENT_BUS);
        // In enterprise mode with both configured addresses equal to the empty string, this fails
        // early without posting any event.
        if (AixAppServiceConfig.getInstance().isEnterprise() && "".equals(AixConfig.getInstance().getValue("blockLevelEndpoint")) && "".equals(AixConfig.getInstance().getValue("codeGeneratedAddress"))) {
            return CommentElementHolder.failed(CommentJudgement.NO_ENDPOINT);
        }
        EntitySub isComment = new EntitySub("isComment", editor, 0);
        bus.post(isComment);
        return (CommentElementHolder)isComment.getResult();
    }

    public static boolean isOffsetText(Editor editor, int offset) {
        return judgeOffsetText(editor, offset) == OffsetTextJudgement.PASSED;
    }

    /**
     * Same pattern as isCommentElement, but keyed by "isOffsetText" and passing the caller's
     * offset on to the subscriber.
     */
    public static OffsetTextJudgement judgeOffsetText(Editor editor, int offset) {
        if (bus == null) return OffsetTextJudgement.NO_EVENT_BUS;
        if (AixAppServiceConfig.getInstance().isEnterprise() && "".equals(AixConfig.getInstance().getValue("blockLevelEndpoint")) && "".equals(AixConfig.getInstance().getValue("codeGeneratedAddress"))) {
            return OffsetTextJudgement.IS_ENTERPRISE;
        }
        EntitySub isAnnotation = new EntitySub("isOffsetText", editor, offset);
        bus.post(isAnnotation);
        return (OffsetTextJudgement)isAnnotation.getResult();
    }

    public static boolean isXl(Editor editor) {
        return judgeXl(editor) == XlJudgement.PASSED;
    }

    /**
     * Same pattern again, keyed by "isXl" and with offset 0.
     */
    public static XlJudgement judgeXl(Editor editor) {
        if (bus == null) return XlJudgement.NO_EVENT_BUS;
        if (AixAppServiceConfig.getInstance().isEnterprise() && "".equals(AixConfig.getInstance().getValue("blockLevelEndpoint")) && "".equals(AixConfig.getInstance().getValue("codeGeneratedAddress"))) {
            return XlJudgement.NO_ENDPOINT;
        }
        EntitySub isAnnotation = new EntitySub("isXl", editor, 0);
        bus.post(isAnnotation);
        return (XlJudgement)isAnnotation.getResult();
    }

    public static void doExecute(@NotNull Editor editor) {
        if (editor == null) {
            $$$reportNull$$$0(0);
        }

        RemotePredictionTracker tracker=RemotePredictionTracker.getCurrent(editor);

        // Acts as a toggle: a second call while a task is stored records the exit on the tracker
        // and cancels that task instead of starting another.
        if (editor.getUserData(Nl2codeHandler.nl2CodeTaskKey) != null) {
            tracker.exit(RemotePredictionExitCode.ONGOING_XL_TASK);
            cancelTask(editor,GenerateTasks.StopCode.KEY_DOWN);
            return;
        }

        // The caret offset is read under a read action before moving to the pooled thread, so the
        // task uses the position at the moment of the call.
        final int offset = AixApplication.runReadAction(() -> editor.getCaretModel().getOffset());
        Project project = editor.getProject();
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            // Outside enterprise mode, nothing is generated at a comment unless the
            // XL_AFTER_COMMENT parameter is "true".
            if (!AixAppServiceConfig.getInstance().isEnterprise() && !SuperParam.XL_AFTER_COMMENT.isValue("true") && isComment(editor)) {
                return;
            }
            int insideMethodJudge = getInsideMethodJudge(editor, offset, project);
            // Only -3 (a file that is not Java) stops here; -2 and -1 still start a task, with the
            // method flag false.
            if (insideMethodJudge == -3) {
                return;
            }
            XLTask xlTask = new XLTask(project, ApplicationConfig.getInstance().getGlobalization().getString("aixcoderGenerateLoading"), (EditorImpl)editor, offset);
            xlTask.setMethod(insideMethodJudge==1);
            xlTask.setMultilinePredict(false);
            // Anonymous HashMap subclass whose instance initializer puts the single base
            // parameter.
            xlTask.setBaseParameter(new HashMap<String, String>() {
                {
                    this.put("stop_methodBodyStart", "true");
                }
            });
            // Stored under both keys before the run, so a repeated doExecute finds it and cancels
            // it.
            editor.putUserData(Nl2codeHandler.nl2CodeTaskKey, xlTask);
            editor.putUserData(Nl2codeHandler.lastNl2CodeTaskKey, xlTask);
            ProgressManager.getInstance().run(xlTask);
        });
    }

    /**
     * Result codes: -2 if the project is missing or disposed or the editor is disposed, -1 if
     * there is no PSI file, -3 if the canonical path does not end in ".java", 1 if the element at
     * the offset has a PsiMethod context, and 0 otherwise. A null path is treated like a Java
     * file. Negative codes are logged to the console.
     */
    private static int getInsideMethodJudge(Editor editor, int offset, Project project) {
        int insideMethodJudge;
        if (project == null || project.isDisposed() || editor.isDisposed()) {
            insideMethodJudge =-2;
        } else {
            PsiFile psiFile = AixApplication.runReadAction(() -> PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument()));
            if (psiFile == null) {
                insideMethodJudge =-1;
            } else {
                String filePath = psiFile.getVirtualFile().getCanonicalPath();
                if (filePath != null && !filePath.endsWith(".java")) {
                    insideMethodJudge =-3;
                } else {
                    PsiElement element = AixApplication.runReadAction(() -> psiFile.findElementAt(offset));
                    PsiMethod psiMethod = AixApplication.runReadAction(() -> (PsiMethod) PsiTreeUtil.getContextOfType(element, new Class[]{PsiMethod.class}));
                    if (psiMethod != null) {
                        insideMethodJudge =1;
                    } else {
                        insideMethodJudge =0;
                    }
                }
            }
        }
        if (insideMethodJudge <0) {
            ConsoleWindow.info(">> is inside method: " + insideMethodJudge);
        }
        return insideMethodJudge;
    }

    /**
     * The current key is cleared before cancel; the last-task key is left in place and only gets
     * the stop code, so the reason is recorded even when nothing is running.
     */
    public static void cancelTask(Editor editor, GenerateTasks.StopCode stopCode) {
        GenerateTasks nl2codeTask = editor.getUserData(nl2CodeTaskKey);
        if (nl2codeTask != null) {
            editor.putUserData(nl2CodeTaskKey, null);
            nl2codeTask.cancel();
        }

        GenerateTasks lastNl2CodeTask = editor.getUserData(lastNl2CodeTaskKey);
        if (lastNl2CodeTask != null) {
            lastNl2CodeTask.setStopCode(stopCode);
        }
    }


    /**
     * Example: content "int a;\n// sum two ints\n" with the offset at its end splits into ["int
     * a;", "// sum two ints"], because split drops trailing empty strings. The single-line pass
     * then returns " sum two ints". The multi-line pass runs only when that pass returns null.
     */
    public static String getComment(String content,int offset){
        String[] split = content.substring(0,offset).split("\n");
        String s1 = singleLineComments(split);
        if (s1!=null){
            return s1;
        }
        return multilineComment(split);
    }

    public static String multilineComment(String[] split) {
        List<String> comments= new ArrayList<>();
        for (int i = split.length-1; i >0 ; i--) {
            String lineTemp=split[i];
            if (!lineTemp.contains("* @")){
                lineTemp=lineTemp.replaceAll("\\*","");
                lineTemp=lineTemp.replaceAll("\\\\","");
                lineTemp=lineTemp.replaceAll("/","");
                comments.add(lineTemp);
                if (split[i].contains("/*")){
                    break;
                }
            }
        }
        StringBuilder appendComments=new StringBuilder();
        for (int i = comments.size()-1; i>=0 ; i--) {
            appendComments.append(comments.get(i).trim()+" ");
        }
        return appendComments.toString().trim();
    }

    /**
     * Blank trailing lines are skipped, and the last non-blank line decides the result. If it
     * starts with "//" the text after the slashes is returned without trimming; any other line
     * gives null, and so do all-blank input and empty input.
     */
    public static String singleLineComments(String[] split) {
        for (int i = split.length-1; i >=0 ; i--) {
            String trim = split[i].trim();
            if (trim.isEmpty()){
                continue;
            }else if (trim.startsWith("//")){
                return trim.substring(2);
            }else return null;
        }
        return null;
    }
    /**
     * Plain pair of a natural-language string and a piece of code; both fields are package-private
     * and set only by the constructor.
     */
    public static class OffSetText{
        String nl_string;
        String halfCode;

        public OffSetText(String nl_string,String halfCode){
            this.nl_string=nl_string;
            this.halfCode=halfCode;
        }
    }

    /**
     * The index argument is ignored; the message always names the editor parameter of doExecute.
     */
    private static void $$$reportNull$$$0(int index) {
        String message = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "editor",
                "com/nnthink/aixcoder/module/nl2code/Nl2codeHandler", "doExecute");
        throw new IllegalArgumentException(message);
    }

}

/*
 * Sends the masked text before an editor's caret to a local service's /changed endpoint, and turns
 * the corrections it returns into editor edits and hints. changed builds the request and retries
 * once on a conflict, then passes the response to aixAutoChanged. aixAutoChanged either applies
 * the corrections at once through fix, or keeps them as a suggestion behind a hint link. The
 * single instance keeps state across calls: corrections just applied (recoveryCorrections,
 * reverted by recovery), corrections only suggested (fixCorrections), the last batch
 * (lastFixList), a message log (changedList) and the caret offset of the last batch (fixOffset).
 * The first, second and fourth of these lists are emptied once a request's caret lies more than 10
 * characters past fixOffset.
 */
package com.fenbelor.aixcoder.changed;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.intellij.codeInsight.hint.HintManagerImpl;
import com.intellij.codeInsight.hint.HintUtil;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.VisualPosition;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.local.CoreLocalFileSystem;
import com.intellij.ui.LightweightHint;
import com.intellij.util.ui.accessibility.AccessibleContextUtil;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.completionContributor.OpenCompletionContributor;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.core.CodeChangedStore;
import com.fenbelor.aixcoder.core.CurrentEditorImpl;
import com.fenbelor.aixcoder.core.DataMasking;
import com.fenbelor.aixcoder.core.InvalidPositionException;
import com.fenbelor.aixcoder.eventBus.fix.FixLog;
import com.fenbelor.aixcoder.eventBus.log.CodeLog;
import com.fenbelor.aixcoder.eventBus.log.CodeType;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.lib.HttpUtils;
import com.fenbelor.aixcoder.module.ModuleConfig;
import com.fenbelor.aixcoder.module.download.models.ModelsDownload;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * One eagerly created instance is shared through getInstance; changed is synchronized, so only one
 * request runs on it at a time.
 */
public class ModelChanged {

    /**
     * Editor user-data key; recovery stores "recovery" under it on the editor whose corrections it
     * reverts.
     */
    public static final Key<String> changedAction = new Key<String>("changedAaction");

    static final ModelChanged modelChanged = new ModelChanged();

    /**
     * Identity values sent with every /changed call; set by init, or filled from the login UUID
     * and the editor's project name and base path when uuid is still null as changed runs.
     */
    String uuid;

    String project;

    String projectRoot;

    private ModelChanged() {
    }

    public static ModelChanged getInstance() {
        return modelChanged;
    }

    /**
     * Sets the identity values directly; while uuid is non-null, changed no longer derives them
     * from the editor.
     */
    public void init(String uuid, String project, String projectRoot) {
        this.uuid = uuid;
        this.project = project;
        this.projectRoot = projectRoot;
    }

    /**
     * This getter and the three below return the live lists themselves, so callers see later
     * clears and additions, and any change a caller makes alters this object's state.
     */
    public List<JSONObject> getLastFixList() {
        return lastFixList;
    }

    public List<JSONObject> getFixCorrections() {
        return fixCorrections;
    }

    public List<JSONObject> getRecoveryCorrections() {
        return recoveryCorrections;
    }

    public List<JSONObject> getChangedList() {
        return changedList;
    }

    /* {corrections:[{original:'我'
                * replacement:'我我',
                * from:100,
                * to:101,
                * autoFix:true}
                *
      }
    * */
    final List<JSONObject> fixCorrections = new ArrayList<>(0);


    /**
     * Corrections that aixAutoChanged applied automatically in the latest batch; they are added
     * right after fix runs and cleared when the next batch starts.
     */
    final List<JSONObject> recoveryCorrections = new ArrayList<>(0);


    /**
     * Corrections of the latest non-empty response after any autoFix filtering, whether applied or
     * only suggested; changed checks them against the character left of the caret on its next
     * call.
     */
    final List<JSONObject> lastFixList = new ArrayList<>(2);

    /**
     * Caret offset passed to the latest aixAutoChanged call. Example: fixOffset 100 with
     * startOffset 111 gives 11 > 10 and clears the lists, while 110, or any offset below 100,
     * keeps them.
     */
    int fixOffset = 0;

    /**
     * Returns null when the editor has no file, the file type is excluded, the offset is below 1
     * or an exception occurs; "" when a fine-tune endpoint key is set; otherwise the raw response.
     * loop allows one retry after a conflict; the recursive call passes false, so a second
     * conflict is returned as is.
     */
    public synchronized String changed(EditorImpl editor, boolean loop,boolean retracementQuery,int startOffset,long time) {

        if (editor == null || editor.getVirtualFile() == null) {
            return null;
        }

        // Either key makes the call send nothing and return an empty string rather than null.
        Map<String, String> fineTune = CommonUtil.getFineTunes();
        if (fineTune.containsKey("tokenLevelEndpoint") || fineTune.containsKey("remoteurl")) {
            return "";
        }

        if (this.uuid == null) {
            this.uuid = AixAppServiceConfig.getInstance().loginUUID();
            assert editor.getProject() != null;
            this.project = editor.getProject().getName();
            this.projectRoot = editor.getProject().getBasePath();
        }
        CurrentEditorImpl currentEditor = new CurrentEditorImpl(editor);
        Optional<String> suffixName = currentEditor.getSuffixName();
        // Files with no suffix, or with the suffix html or vue, are not sent.
        List<String> of = Arrays.asList("html", "vue");
        if(!suffixName.isPresent()||of.contains(suffixName.get())){
            return null;
        }

        Optional<String> ext = currentEditor.getExt();
        if (!ext.isPresent()) {
            return null;
        }

        if(startOffset-this.fixOffset>10) {
            this.fixCorrections.clear();
            this.recoveryCorrections.clear();
            this.changedList.clear();
        }

        try {
            Application application = ApplicationManager.getApplication();
            // The extension sent is the configured one from ApplicationConfig; the editor's ext
            // only has to be present.
            String ext1 = ApplicationConfig.getInstance().getExt();
            // The file path serves as the file id for the store and the request, read inside a
            // read action.
            String fileid = application.runReadAction((Computable<String>) () -> editor.getVirtualFile().getPath());
            String allText = editor.getDocument().getText();
            int textLen=allText.length();
            if(Math.min(startOffset,textLen)<1){
                //偏移量小于1，不进行处理
                return null;
            }
            // The offset is clamped to the document length, so an offset past the end takes the
            // whole text. Example: text "ab\ncd" with startOffset 1 gives beforeCursor "a" and
            // afterText "b\ncd".
            String beforeCursor = allText.substring(0, Math.min(startOffset, textLen));
            String afterText = allText.substring(Math.min(startOffset,textLen));
            // Only the rest of the caret's line is kept: afterText "b\ncd" gives "b"; with no
            // newline the whole remainder is kept.
            int indexOf = afterText.indexOf("\n");
            String afterCursorText = afterText.substring(0,indexOf==-1?afterText.length():indexOf);

            // The offset check above leaves beforeCursor at least one character long, so lastText
            // is the single character left of the caret.
            String lastText = beforeCursor.length() > 0 ? beforeCursor.substring(beforeCursor.length() - 1) : null;
            if(lastText!=null&&lastFixList.size()>0) {

                // Matches a previous correction that ended at the caret and whose original is
                // exactly that character, e.g. {original:"x", to:10} with startOffset 10 and "x"
                // at offset 9. Each match is logged as a fix error, then the whole last batch is
                // forgotten so it is reported only once.
                List<JSONObject> collect = lastFixList.stream().filter(jsonObject -> jsonObject.getIntValue("to") == startOffset).filter(jsonObject -> jsonObject.getString("original").equals(lastText)).collect(Collectors.toList());
                if (collect.size()>0) {
                    collect.forEach(jsonObject -> {
                        FixLog.getInstance().logFixErr(jsonObject.getString("original"), jsonObject.getString("replacement"));
                    });
                    this.lastFixList.clear();
                }
            }

            String text=beforeCursor;
            // If masking throws InvalidPositionException, the unmasked text is sent instead.
            try {
                 text = DataMasking.mask(beforeCursor, ext1);
            } catch (InvalidPositionException e) {
                e.printStackTrace();
            }

            // Only the masked text from diffPosition on is sent, with diffPosition as "offset" and
            // the md5 of the whole masked text; the position comes from what saveLastSent stored
            // for this file.
            int diffPosition = CodeChangedStore.getInstance().getDiffPosition(fileid, text);
            String md5 = CodeChangedStore.getInstance().getMD5(text);
            String substring = text.substring(diffPosition);
            HashMap<String, String> params = Maps.newHashMap();
            // Fine-tune entries go in first, so the fixed keys below override any entry of the
            // same name.
            params.putAll(CommonUtil.getFineTunes());
            params.put("uuid", this.uuid);
            params.put("project", this.project);
            params.put("projectRoot", this.projectRoot);
            params.put("ext", ext1);
            params.put("retracementQuery", String.valueOf(retracementQuery));
            params.put("fileid", fileid);
            params.put("md5", md5);
            params.put("offset", String.valueOf(diffPosition));
            params.put("text", substring);
            params.put("laterLine", afterCursorText);
            params.put("time", String.valueOf(time));
            String post = HttpUtils.getInstance().post(ModuleConfig.getDefaultLocalEndpoint(), "/changed",params);
            // Any response containing "Conflict" counts as a conflict, not only the exact
            // "err:Conflict".
            boolean conflict = "err:Conflict".equals(post) || post.contains( "Conflict");

            // The store's record for the file is invalidated before the single retry.
            if (conflict&&loop) {
                CodeChangedStore.getInstance().invalidateFile(project, fileid);
                return changed(editor, false,retracementQuery,startOffset,time);
            }
            if(conflict){
                return post;
            }
            // A JSON object that ModelsDownload recognizes starts a model download instead of
            // being read as corrections, and the text is not saved as last sent.
            if (StringUtils.isNotBlank(post)  && post.startsWith("{") && post.endsWith("}") &&
                    ModelsDownload.getInstance().isDownload(post)) {
                ModelsDownload.getInstance().downloadModels(post,editor.getProject());
                return post;
            }
            // aixAutoChanged ignores anything that is not a JSON object with corrections; the text
            // is saved as last sent either way, once the response is neither a conflict nor a
            // download.
            aixAutoChanged(post, editor,startOffset);
            CodeChangedStore.getInstance().saveLastSent(this.project, fileid, text);
            return post;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * offset is the request's caret offset; it becomes fixOffset and is compared with the first
     * correction's "to" before a completion popup is hidden.
     */
    public void aixAutoChanged(String response, EditorImpl editor,int offset) {
        if (org.apache.commons.lang3.StringUtils.isBlank(response) || !response.startsWith("{") || !response.endsWith("}")) {
            return;
        }

        JSONObject jsonObject = JSON.parseObject(response);

        if (!jsonObject.containsKey("corrections") || jsonObject.getJSONArray("corrections").size() == 0) {
            return;
        }
        System.out.println("aixAutoChanged:" + response);
        // Corrections stay in response order: fix walks them backwards, recovery forwards, and
        // addMessage takes "from" from the first and "to" from the last, so ascending positions
        // are expected.
        List<JSONObject> corrections = jsonObject.getJSONArray("corrections").stream().map(e -> (JSONObject) e).collect(Collectors.toList());
        // k ends as FIX when every correction has autoFix true, 0 when none has, and -1 when they
        // are mixed. Example: [true, false] scanned from the end sets k to 0, then 1 differs, so k
        // becomes -1.
        int k = -1;
        for (int i = corrections.size()-1; i >= 0; i--) {
            JSONObject j=corrections.get(i);
            if(k==-1){
                k=findFix(j);
            }else {
                if(k!=findFix(j)){
                    k=-1;
                    break;
                }
            }
        }
        // For a mixed batch only the autoFix entries are kept, at least one, but finalK stays -1,
        // so they are shown as a suggestion and not applied.
        if(k==-1) {
            corrections = corrections.stream().filter(e -> e.getBooleanValue("autoFix")).collect(Collectors.toList());
        }
        // Originals and replacements are joined in order for the hint, e.g. "a"→"" and "b"→"c"
        // give original "ab" and replacement "c".
        StringBuilder originalStr = new StringBuilder();
        StringBuilder replacementStr = new StringBuilder();
        corrections.forEach(e -> {
            originalStr.append(e.getString("original"));
            replacementStr.append(e.getString("replacement"));
        });
        // lastFixList and fixOffset are updated before the EDT work, and both correction lists are
        // cleared so only this batch fills them.
        this.lastFixList.clear();
        this.lastFixList.addAll(corrections);

        List<JSONObject> finalCorrections = corrections;
        int finalK = k;
        fixOffset=offset;
        this.recoveryCorrections.clear();
        this.fixCorrections.clear();
        // Document reads, edits, hints and popups run on the EDT; invokeAndWait blocks the caller
        // until that work is done, and when called from changed the caller still holds its lock.
        ApplicationManager.getApplication().invokeAndWait(() -> {
            JSONObject jsonObject1 = finalCorrections.get(finalCorrections.size() - 1);
            // Reads from 0 up to the last correction's "to"; that range must lie within the
            // current document.
            String beforeCursor = editor.getDocument().getText(new TextRange(0, jsonObject1.getIntValue("to")));

            // Fully automatic batch: the edits are applied now and kept in recoveryCorrections,
            // and the hint's action link reverts them through recovery.
            if (finalK==FIX) {
                fix(editor, finalCorrections);
                this.recoveryCorrections.addAll(finalCorrections);
                addMessage(editor, readHintHtmlBack(true, originalStr.toString(), replacementStr.toString()), finalCorrections,finalK,replacementStr.toString());
                showInfo(editor, beforeCursor, readHintHtml(true, originalStr.toString(), replacementStr.toString()), e -> {
                    if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                        // These descriptions match the href values in hintTmp.
                        if ("#aixcodefix".equals(e.getDescription())) {
                            recovery(editor, finalCorrections);
                        }else if ("#aixcodehelp".equals(e.getDescription())) {
                            // Help link: the bundled markdown is copied to a new temp file, which
                            // is opened in an editor tab of the project.
                            try (InputStream resourceAsStream = AixApplication.class.getResourceAsStream("/typeofix/typofix.zh-cn.md")) {
                                File tempFile = File.createTempFile("fix-help-", ".md");
                                Files.copy(resourceAsStream, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                CoreLocalFileSystem fileSystem = new CoreLocalFileSystem();
                                VirtualFile fileByIoFile = fileSystem.findFileByIoFile(tempFile);
                                assert editor.getProject() != null;
                                assert fileByIoFile != null;
                                OpenFileDescriptor openFileDescriptor = new OpenFileDescriptor(editor.getProject(), fileByIoFile, 1);
                                FileEditorManager.getInstance(editor.getProject()).openEditor(openFileDescriptor, true);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });

                // A joined replacement of exactly "." opens completion for the editor from a
                // pooled thread.
                if (".".equals(replacementStr.toString())) {
                    ApplicationManager.getApplication().executeOnPooledThread(() -> {

                        OpenCompletionContributor.open(editor, null);

                    });
                }

                // When letters were replaced by non-letters, a completion popup opened for the old
                // letters would be wrong. A pooled thread polls about every 50 ms, at most 10
                // times, and hides the popup on the EDT. breakMap only serves as a stop flag the
                // EDT lambda can set.
                if (CommonUtil.isMatch("[a-zA-Z]", originalStr.toString()) && !CommonUtil.isMatch("[a-zA-Z]", replacementStr.toString())) {
                    ApplicationManager.getApplication().executeOnPooledThread(() -> {
                        Map<String, String> breakMap = new ConcurrentHashMap<>();
                        for (int i = 0; i < 10 && breakMap.size() <= 0; i++) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            ApplicationManager.getApplication().invokeAndWait(() -> {
                                LookupImpl lookupImpl = (LookupImpl) LookupManager.getActiveLookup(editor);
                                if (lookupImpl != null && lookupImpl.isShown() && finalCorrections.size() > 0) {
                                    breakMap.put("1", "");
                                    // Any shown popup stops the polling, hidden or not; it is
                                    // hidden only when the request's caret offset equals the first
                                    // correction's "to", e.g. offset 10 and to 10.
                                    if (offset == finalCorrections.get(0).getIntValue("to")) {
                                        lookupImpl.hide();
                                    }else {
                                        System.out.println("光标位置不对:oldOffset:"+finalCorrections.get(0).getIntValue("to")+" newOffset:"+offset);
                                    }
                                }
                            });
                        }
                    });
                }

            } else {
                // Suggestion path: nothing is edited, the batch stays in fixCorrections, and the
                // hint's action link applies it through fix; the help link has no action here.
                this.fixCorrections.addAll(finalCorrections);
                addMessage(editor, readHintHtmlBack(true, originalStr.toString(), replacementStr.toString()), finalCorrections,finalK,replacementStr.toString());
                showInfo(editor, beforeCursor, readHintHtml(false, originalStr.toString(), replacementStr.toString()), e -> {
                    if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                        if ("#aixcodefix".equals(e.getDescription())) {
                            fix(editor, finalCorrections);
                        }
                    }
                });
            }
        });

    }

    /**
     * Shows the HTML as an information hint at the caret's current position; in unit test mode the
     * label is built but never shown.
     */
    void showInfo(EditorImpl editor,String beforeCursor,String text,HyperlinkListener hyperlinkListener){

        HintManagerImpl hintManager = ((HintManagerImpl) HintManagerImpl.getInstance());

        final JComponent label = HintUtil.createInformationLabel(text, hyperlinkListener, null, null);
        if (!ApplicationManager.getApplication().isUnitTestMode()) {
            AccessibleContextUtil.setName(label, "Hint");
            LightweightHint hint = new LightweightHint(label);

            // The caret position is read in a read action and converted to a visual position to
            // place the hint.
            LogicalPosition logicalPosition=ApplicationManager.getApplication().runReadAction((Computable<LogicalPosition>) () -> editor.getCaretModel().getLogicalPosition());

            final VisualPosition visualPos = editor.logicalToVisualPosition(logicalPosition);
            final Point p = HintManagerImpl.getHintPosition(hint, editor, visualPos, (short) 1);
            hintManager.showEditorHint(hint, editor, p, 12, 0, true, (short) 1);
        }

    }

    /**
     * Line is the number of newline-separated pieces minus one, and column is the last piece's
     * length minus one: "ab\ncd" gives (1, 1). split drops trailing empty pieces, so "ab\n" gives
     * (0, 1).
     */
    private LogicalPosition getLogicalPosition(String text) {
        String[] strings = text.split("\n");
        int line = strings.length - 1;
        String string = strings[strings.length - 1];
        int column=string.length()-1;
        return new LogicalPosition(line,column);
    }

    /**
     * Applies corrections from last to first, so with ascending positions each edit only shifts
     * text after the ranges still to be used, and every "from" and "to" stays valid in the
     * unedited coordinates.
     */
    public void fix(EditorImpl editor, List<JSONObject> corrections) {

        for (int i = corrections.size()-1; i >= 0; i--) {
            JSONObject j=corrections.get(i);
            // Ends without logging or hiding hints once the editor is disposed.
            if (editor.isDisposed()) {
                return;
            }
            // Each correction is its own write command, skipped when its range no longer holds the
            // original text, e.g. after the user typed over it.
            WriteCommandAction.runWriteCommandAction(editor.getProject(), () -> {
                String text = editor.getDocument().getText(new TextRange(j.getInteger("from"), j.getInteger("to")));
                String original = j.getString("original");
                if (!original.equals(text)) {
                    return;
                }
                FixLog.getInstance().logFix(j.getString("original"), j.getString("replacement"));
                editor.getDocument().replaceString(j.getInteger("from"), j.getInteger("to"), j.getString("replacement"));
            });
        }
        // After the edits, the full file text, path and caret offset are logged as a FILE record,
        // and all hints are hidden.
        final String fileText = ApplicationManager.getApplication().runReadAction(new Computable<String>() {
            @Override
            public String compute() {
                return editor.getDocument().getText();
            }
        });
        CodeLog.getInstance().logFile(System.currentTimeMillis(),CodeType.FILE
                ,fileText
                ,ApplicationManager.getApplication().runReadAction((Computable<String>) () -> editor.getVirtualFile().getPath())
                , ApplicationManager.getApplication().runReadAction(new Computable<Integer>() {
                    @Override
                    public Integer compute() {
                        return editor.getCaretModel().getOffset();
                    }
                })
                ,"");

        HintManagerImpl.getInstance().hideAllHints();
    }

    /**
     * One record per batch shown by aixAutoChanged, cleared by recovery and when a request's caret
     * lies more than 10 past fixOffset.
     */
    final List<JSONObject> changedList=new ArrayList<>();
    /**
     * Builds a record with the hint message, the batch, the span from the first "from" to the last
     * "to", finalK and the joined replacement; corrections must be non-empty. Nothing is recorded
     * when the editor has no virtual file.
     */
    public void addMessage(EditorImpl editor,String message,List<JSONObject> corrections,int finalK,String replacement) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message", message);
        jsonObject.put("corrections", corrections);

        int from = corrections.get(0).getIntValue("from");
        int to = corrections.get(corrections.size()-1).getIntValue("to");
        jsonObject.put("from", from);
        jsonObject.put("to", to);
        jsonObject.put("finalK", finalK);
        jsonObject.put("replacement", replacement);

        VirtualFile virtualFile = editor.getVirtualFile();
        if (virtualFile == null) {
            return;
        }
        jsonObject.put("path", virtualFile.getPath());
        this.changedList.add(jsonObject);
    }


    /**
     * Reverts corrections applied by fix, marks the editor with changedAction "recovery", and
     * clears changedList afterwards.
     */
    public void recovery(EditorImpl editor, List<JSONObject> corrections) {
        editor.putUserData(changedAction,"recovery");
        // Undo runs from first to last, so once the earlier entries are reverted each later
        // replacement sits back at its own "from". An entry is only reverted
        // while its range still holds the replacement text.
        for (int i = 0; i < corrections.size(); i++) {
            JSONObject j=corrections.get(i);
            WriteCommandAction.runWriteCommandAction(editor.getProject(), () -> {
                String original = j.getString("original");
                String replacement = j.getString("replacement");
                // After the fix the replacement, not the original, starts at "from".
                String text = editor.getDocument().getText(new TextRange(j.getInteger("from"), j.getInteger("from") + replacement.length()));
                if (!replacement.equals(text)) {
                    return;
                }
                // The edit kind decides how a replacement is reverted; when both strings are empty
                // (flag -1) the text is left alone and only hints are hidden.
                int typeFlag = getTypeFlag(original, replacement);
                // 0 插入 ，1 替换， 2 删除，
                if (typeFlag == 0) {
                    // Undoing an insert removes the inserted text and puts the caret at "from".
                    // Example: original "", replacement ";" at from 20 deletes 20..21.
                    editor.getDocument().deleteString(j.getInteger("from"), j.getInteger("from") + replacement.length());
                    editor.getCaretModel().moveToOffset(j.getInteger("from"));
                } else if (typeFlag == 1) {
                    // Undoing a replace puts the original back and moves the caret after it.
                    editor.getDocument().replaceString(j.getInteger("from"), j.getInteger("from") + replacement.length(), original);
                    editor.getCaretModel().moveToOffset(j.getInteger("from") + original.length());
                } else if (typeFlag == 2) {
                    // Undoing a delete: the replacement is empty, so the range check above always
                    // passes, and the original is inserted at "from".
                    editor.getDocument().insertString(j.getInteger("from"), original);
                    editor.getCaretModel().moveToOffset(j.getInteger("from") + original.length());
                }

                HintManagerImpl.getInstance().hideAllHints();
            });
        }

        this.changedList.clear();

    }

    /**
     * Value of k when all corrections of a batch are autoFix; findFix returns it for an entry
     * whose autoFix is true.
     */
    final static int FIX = 1;

    /**
     * A missing autoFix reads as false, giving 0.
     */
    private int findFix(JSONObject j) {
        if (j.getBooleanValue("autoFix") == true) {
            return FIX;
        }
        return 0;
    }

    /**
     * Both wrappers get text the callers have already HTML-escaped.
     */
    private String toOriginalCodeHtml(String s) {
        return "<code style=\"color: #ef5149; font-size: 1.5em;\">" + s + "</code>";
    }

    private String toReplacementCodeHtml(String s) {
        return "<code style=\"color: #5c962c; font-size: 1.5em;\">" + s + "</code>";
    }

    /**
     * Hint with a help link (#aixcodehelp) and an action link (#aixcodefix); readHintHtml replaces
     * the AutoFix:, CONTENT and TIPS placeholders.
     */
    final String hintTmp = "<html><div>\n" +
            "<div>\n" +
            "  <span style=\"color: #777777; font-size: 1em;\">AutoFix:</span>&nbsp;<a href=\"#aixcodehelp\" style=\"color: #2470b3; font-size: 1em; cursor: pointer;\">&#63</a>\n" +
            "<br>" +
            "  CONTENT\n" +
            "</div>\n" +
            "<a href=\"#aixcodefix\" style=\"color: #2470b3; font-size: 0.9em; cursor: pointer;\">TIPS</a>\n" +
            "</div></html>";
    /**
     * Same layout with no links; readHintHtmlBack fills it for the messages stored in changedList.
     */
    final String hintTmpBack = "<html><div>\n" +
            "<div>\n" +
            "  <span style=\"color: #777777; font-size: 1em;\">AutoFix:</span><br>" +
            "  CONTENT\n" +
            "</div>\n" +
            "</div></html>";

    /**
     * The title, a content template chosen by edit kind and isAutoFix, and the action label all
     * come from the globalization bundle. For "a" replaced by "b", the update template gets XXX
     * set to a red "a" and YYY to a green "b".
     */
    public String  readHintHtml(Boolean isAutoFix, String original, String replacement) {

        int typeFlag = getTypeFlag(original, replacement);

        ResourceBundle globalization = ApplicationConfig.getInstance().getGlobalization();

        // Escaping comes before wrapping, so < or & in code show as text and not as markup.
        original = toOriginalCodeHtml(StringEscapeUtils.escapeHtml(original));
        replacement = toReplacementCodeHtml(StringEscapeUtils.escapeHtml(replacement));

        String title = (isAutoFix ? globalization.getString("aix_auto_fix_title") : globalization.getString("aix_fix_title"));



        String content="";

        // When both strings are empty (flag -1), no template matches and the content stays empty.
        if (isAutoFix) {
            if(typeFlag == 0){
                content = globalization.getString("aix_auto_fix_content_insert_temp").replace("YYY", replacement);
            }else if(typeFlag == 1){
                content = globalization.getString("aix_auto_fix_content_update_temp").replace("XXX", original).replace("YYY", replacement);
            }else if(typeFlag == 2){
                content = globalization.getString("aix_auto_fix_content_delete_temp").replace("XXX", original);
            }

        } else {
            if(typeFlag == 0){
                content = globalization.getString("aix_fix_content_insert_temp").replace("YYY", replacement);
            } else if (typeFlag == 1){
                content = globalization.getString("aix_fix_content_update_temp").replace("XXX", original).replace("YYY", replacement);
            }  else if(typeFlag == 2){
                content = globalization.getString("aix_fix_content_delete_temp").replace("XXX", original);
            }
        }

        String apply = isAutoFix ? globalization.getString("aix_auto_fix_apply") : globalization.getString("aix_fix_apply");

        // The title replaces the literal "AutoFix:" placeholder, CONTENT gets the content in a
        // grey span, and TIPS gets the action label.
        return hintTmp.replace("AutoFix:", title)
                .replace("CONTENT", "<span style=\"color: #777777; font-size: 1em;\">" + content + "</span>\n")
                .replace("TIPS", apply);
    }

    /**
     * Builds the same text as readHintHtml but on hintTmpBack, so the result has no links and no
     * action label.
     */
    public String  readHintHtmlBack(Boolean isAutoFix, String original, String replacement) {

        int typeFlag = getTypeFlag(original, replacement);

        ResourceBundle globalization = ApplicationConfig.getInstance().getGlobalization();

        original = toOriginalCodeHtml(StringEscapeUtils.escapeHtml(original));
        replacement = toReplacementCodeHtml(StringEscapeUtils.escapeHtml(replacement));

        String title = (isAutoFix ? globalization.getString("aix_auto_fix_title") : globalization.getString("aix_fix_title"));



        String content="";

        if (isAutoFix) {
            if(typeFlag == 0){
                content = globalization.getString("aix_auto_fix_content_insert_temp").replace("YYY", replacement);
            }else if(typeFlag == 1){
                content = globalization.getString("aix_auto_fix_content_update_temp").replace("XXX", original).replace("YYY", replacement);
            }else if(typeFlag == 2){
                content = globalization.getString("aix_auto_fix_content_delete_temp").replace("XXX", original);
            }

        } else {
            if(typeFlag == 0){
                content = globalization.getString("aix_fix_content_insert_temp").replace("YYY", replacement);
            } else if (typeFlag == 1){
                content = globalization.getString("aix_fix_content_update_temp").replace("XXX", original).replace("YYY", replacement);
            }  else if(typeFlag == 2){
                content = globalization.getString("aix_fix_content_delete_temp").replace("XXX", original);
            }
        }

        return hintTmpBack.replace("AutoFix:", title)
                .replace("CONTENT", "<span style=\"color: #777777; font-size: 1em;\">" + content + "</span>\n");
    }

    /**
     * 0 when only the replacement is non-empty (insert), 1 when both are (replace), 2 when only
     * the original is (delete), and -1 when both are empty.
     */
    private int getTypeFlag(String original, String replacement) {
        int typeFlag=-1;
        if (original.length() == 0 && replacement.length() > 0) {
            typeFlag = 0;
        } else if (original.length() > 0 && replacement.length() > 0) {
            typeFlag = 1;
        } else if (original.length() > 0) {
            typeFlag = 2;
        }
        return typeFlag;
    }


}

/*
 * Listens to IDE completion lookups to record when the user accepts an item, stripping the
 * already-typed prefix from the accepted text before counting it. setCompletionParameters captures
 * the editor, caret offset and prefix when completion starts. beforeItemSelected caches the
 * accepted text and its source type in LatestAdoptionCache. itemSelected then clears inlays and
 * raises the local adoption count; for items AdoptFactory marks as predicted, it also writes log,
 * stat and token records on a pooled thread. The prefix and its start offset are static, so all
 * instances and calls share them.
 */
package com.fenbelor.aixcoder.eventBus.adopt;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupArranger;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupEvent;
import com.intellij.codeInsight.lookup.LookupListener;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.codeInsight.template.impl.LiveTemplateLookupElement;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.fenbelor.aixcoder.completionContributor.online.view.PredictStatus;
import com.fenbelor.aixcoder.completionContributor.online.view.RemoteView;
import com.fenbelor.aixcoder.core.CurrentEditorImpl;
import com.fenbelor.aixcoder.eventBus.AixEventBus;
import com.fenbelor.aixcoder.eventBus.log.CodeLog;
import com.fenbelor.aixcoder.eventBus.log.CodeType;
import com.fenbelor.aixcoder.lib.ReflexFactory;
import com.fenbelor.aixcoder.listener.Aix;
import com.fenbelor.aixcoder.listener.MyKeyListener;
import com.fenbelor.aixcoder.module.stat.AdoptionType;
import com.fenbelor.aixcoder.module.stat.RemotePredictionTracker;
import com.fenbelor.aixcoder.module.stat.StatFileWrite;
import com.fenbelor.aixcoder.module.stat.Token;

import java.lang.reflect.Field;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class AdoptLookupListener implements LookupListener {

    /**
     * Document offset where the current prefix begins; prefix(CompletionParameters) sets it, and
     * prefix(parameters, offset) uses it as its substring start.
     */
    static int startOffset = 0;

    CompletionParameters completionParameters;

    static String prefix = null; //前缀

    Editor editor = null;


    /**
     * Returns the document text from the stored start offset up to offset, so
     * prefix(CompletionParameters) must have set that start first. For example, start 10 and
     * offset 14 return characters 10 to 13. It returns null for missing parameters or an offset
     * before the start, and an empty string when offset runs past the end of the text.
     */
    public static String prefix(CompletionParameters completionParameters, int offset){
        if(completionParameters == null || startOffset > offset){
            return null;
        }

        return ApplicationManager.getApplication().runReadAction((Computable<String>) () -> {
            Editor documentEditor = completionParameters.getEditor();
            String text = documentEditor.getDocument().getText();
            if(offset > text.length()){
                return "";
            }
            return text.substring(startOffset, offset);
        });
    }



    /**
     * Takes the part of the completion position's element that lies before the caret. For an
     * element spanning 20..27 with the caret at 23, it stores startOffset 20 and returns text
     * 20..22. A caret outside the range returns null and leaves startOffset unchanged. The read
     * action is needed for document and PSI access.
     */
    public static String prefix(CompletionParameters completionParameters){
        if(completionParameters == null){
            return null;
        }
        return ApplicationManager.getApplication().runReadAction((Computable<String>) () ->{
           Editor documentEditor = completionParameters.getEditor();
           PsiElement position = completionParameters.getPosition();
           int offset = documentEditor.getCaretModel().getOffset();
           TextRange textRange = position.getTextRange();
           if(textRange.containsOffset(offset)){
               startOffset = textRange.getStartOffset();
               return documentEditor.getDocument().getText().substring(textRange.getStartOffset(), offset);
           }
           return null;
        });
    }


    /**
     * completionParameters must be non-null, and this must run before lookup events arrive, since
     * both selection callbacks read editor and offset.
     */
    public void setCompletionParameters(CompletionParameters completionParameters) {
        this.completionParameters = completionParameters;
        this.prefix = prefix(completionParameters);
        this.editor = completionParameters.getEditor();
        this.offset = ApplicationManager.getApplication().runReadAction((Computable<Integer>) () ->
            editor.getCaretModel().getOffset()
        );
    }

    /**
     * Overrides the caret offset recorded at completion time; the log writes in itemSelected use
     * it.
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    int offset = 0;

    /**
     * Runs before insertion and only tags the choice, for files AixEventBus counts. Elements
     * carrying MyKeyListener.AIX data are stored as LOCAL_AIX_CODER plus the Aix type, so type 2
     * stores 13; all others are stored as LOCAL_SYSTEM. The default selection result is returned
     * unchanged.
     */
    @Override
    public boolean beforeItemSelected(@NotNull LookupEvent event) {

        Document document = editor.getDocument();

        if (AixEventBus.getInstance().isStatFile(document)) {
            LookupElement item = event.getItem();
            if (item != null) {
                String lookupString = ApplicationManager.getApplication().runReadAction((Computable<String>) () -> Objects.requireNonNull(item).getLookupString());
                // The prefix match ignores case, so prefix "ST" on item "stream" still strips two
                // characters and leaves "ream".
                if (prefix != null && lookupString.toLowerCase().startsWith(prefix.toLowerCase())) {
                    lookupString = lookupString.substring(prefix.length());
                }
                String item1 = AixEventBus.removeBlanks(lookupString);
                Aix aix = item.getUserData(MyKeyListener.AIX);
                if (aix != null) {
                    LatestAdoptionCache.setAdoptionItem(item1, LatestAdoptionCache.LOCAL_AIX_CODER + aix.type);
                } else {
                    LatestAdoptionCache.setAdoptionItem(item1, LatestAdoptionCache.LOCAL_SYSTEM);
                }
            }
        }
        return LookupListener.super.beforeItemSelected(event);
    }

    @Override
    public void itemSelected(@NotNull LookupEvent event) {
        // Inlays are cleared first, even for files that are not counted or when no item was
        // chosen.
        RemoteView.clearInlays(CurrentEditorImpl.toEditorImpl(event.getLookup().getEditor()), false);

        Document document = ApplicationManager.getApplication().runReadAction((Computable<Document>) () -> editor.getDocument());

        if (!AixEventBus.getInstance().isStatFile(document)) {
            return;
        }

        //选中的项
        LookupElement item = event.getItem();
        if (item == null) {
            return;
        }

        String lookupString = ApplicationManager.getApplication().runReadAction((Computable<String>) () -> Objects.requireNonNull(item).getLookupString());

        if (prefix != null && lookupString.toLowerCase().startsWith(prefix.toLowerCase())) {
            lookupString = lookupString.substring(prefix.length());
        }

        String item1 = AixEventBus.removeBlanks(lookupString);

        //采纳次数加一
        RemotePredictionTracker.getCurrent(editor).adopt(AdoptionType.LOCAL, item1.length());

        //校验用户采纳的预测，是否在预测集合里
        if (AdoptFactory.getInstance().isPredict(item)) {


            System.out.println("itemSelected item : " + item1);
            //给前缀重新赋值
            prefix = prefix((LookupImpl) event.getLookup(), item);


            //转移到线程池
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                try {

                    //如果这个item是模板就不记录采纳了
                    if(item instanceof LiveTemplateLookupElement) {
                        return;
                    }

                    //写入coderLog 日志文件
                    if (item1.length() > 1) {
                        CodeLog.getInstance().logFile(System.currentTimeMillis(), CodeType.itemSelected_coderLogFile, item1, ApplicationManager.getApplication().runReadAction((Computable<String>) () -> ((EditorImpl) event.getLookup().getEditor()).getVirtualFile().getPath()), offset, prefix);
                    }
                    StatFileWrite.getInstance().WriteCoderLog(item1, offset);
                    //写入 adoptFile 日志文件
                    CodeLog.getInstance().logFile(System.currentTimeMillis(), CodeType.itemSelected_getAdoptFile, item1, ApplicationManager.getApplication().runReadAction((Computable<String>) () -> ((EditorImpl) event.getLookup().getEditor()).getVirtualFile().getPath()), offset, prefix);
                    StatFileWrite.getInstance().WriteAdoptFile(item1 + "\n");
                    //写入 codeLog 日志文件
                    CodeLog.getInstance().logFile(System.currentTimeMillis(), CodeType.APPLY, item1, ApplicationManager.getApplication().runReadAction((Computable<String>) () -> ((EditorImpl) event.getLookup().getEditor()).getVirtualFile().getPath()), offset, prefix);

                    //写入token 加一，记录量
                    Token.useStr(item1, prefix, true);
                    Token.useStr(item1, prefix, false);

                    //写入 stat 日志文件
                    if (editor.getUserData(RemoteView.PREDICT_STATUS) == PredictStatus.SHOW) {

                        StatFileWrite.getInstance().WriteAdoption(item1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    //反射获取 prefix


    public static String prefix(LookupImpl lookup, LookupElement item) {
        String prefix = null;
        Optional<Field> myMatcherKey1 = ReflexFactory.getInstance().getDeclaredField(LookupArranger.class, "myMatcherKey");
        if (myMatcherKey1.isPresent()) {
            Key<PrefixMatcher> myMatcherKey = null;

            try {
                // An IllegalAccessException is printed and leaves the key null, so the method
                // returns null.
                myMatcherKey = (Key<PrefixMatcher>) myMatcherKey1.get().get(lookup.getArranger());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            if (myMatcherKey != null) {
                PrefixMatcher prefixMatcher = item.getUserData(myMatcherKey);
                if (prefixMatcher != null) {
                    prefix = Objects.requireNonNull(prefixMatcher).getPrefix();
                    prefix += lookup.getAdditionalPrefix();
                }
            }
        }
        return prefix;
    }
}

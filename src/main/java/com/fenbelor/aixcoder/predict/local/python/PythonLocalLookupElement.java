/*
 * Turns local Python predictions into IntelliJ completion items, one per FillElement in input
 * order. Each item shows the element's display text with repeated spaces collapsed, gets lookup
 * group 999 and an Aix tag with its type. Type 0 items also get an insert handler that moves the
 * caret back by the key size and may reopen completion when the inserted text continues after a
 * dot.
 */
package com.fenbelor.aixcoder.predict.local.python;

import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupElementRenderer;
import com.fenbelor.aixcoder.completionContributor.OpenCompletionContributor;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.core.EditorHelper;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.listener.Aix;
import com.fenbelor.aixcoder.listener.MyKeyListener;
import com.fenbelor.aixcoder.predict.ILookupElement;
import com.fenbelor.aixcoder.core.FillElement;

import java.util.ArrayList;
import java.util.List;

public class PythonLocalLookupElement implements ILookupElement {
    @Override
    public List<LookupElement> getLookupElement(List<FillElement> fillElements) {
        List<LookupElement> lookupElements = new ArrayList<>();
        for (FillElement fillElement: fillElements) {
            LookupElementBuilder lookupElementBuilder = LookupElementBuilder
                    .create(fillElement);

            if(fillElement.getType()==0){ // 全行补全
                lookupElementBuilder =lookupElementBuilder.withInsertHandler((context1, item1) -> {
                    if (item1.getObject() instanceof FillElement) {
                        EditorHelper editorHelper = ApplicationConfig.getInstance().getEditorHelper();

                        int keySize=fillElement.getKeySize();
                        // A non-zero key size means the completion covers text left of the caret,
                        // so the caret goes back that many characters: caret 40 with key size 3
                        // moves to 37. This is skipped if no EditorHelper is configured.
                        if(editorHelper!=null && keySize!=0){ // 向当前行的左边部分补全
                            int caretOffset=editorHelper.getCaretOffset();
                            editorHelper.moveCaretToOffset(caretOffset-fillElement.getKeySize());
                        }

                        String text = item1.getLookupString();

                        if(keySize!=0){
                            try {
                                int len=text.length();
                                int flag=1;
                                // Keeps the last keySize+1 characters: length 10 and key size 3
                                // gives substring(6), four characters. A key size longer than the
                                // string throws, and the catch below only prints it.
                                text=text.substring(len-flag-keySize);

                                if(text.startsWith(".")){ // 尝试自动补全
                                    OpenCompletionContributor.open(context1.getEditor(),null);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }else{ // 向当前行右侧补全
                            // This check must come before the single-dot one, since text ending in
                            // "..." also ends with "." and would otherwise reopen completion.
                            if(item1.getLookupString().endsWith("...")){
                                return;
                            }else if(item1.getLookupString().endsWith(".")){ // 尝试自动补全
                                OpenCompletionContributor.open(context1.getEditor(),null);
                            }
                        }
                    }

                });
            }

            lookupElementBuilder= lookupElementBuilder.withRenderer(new LookupElementRenderer<LookupElement>() {
                @Override
                public void renderElement(LookupElement element, LookupElementPresentation presentation){
                    String fill = (((FillElement)element.getObject()).getShowFill());
                    // Splitting on single spaces leaves empty strings between repeated spaces, and
                    // dropping them collapses the runs, so "a  b" renders as "a b " with one
                    // trailing space.
                    String[] strings=fill.split(" ");
                    StringBuilder sb=new StringBuilder();
                    for (String string:strings){
                        if(!"".equals(string)){
                            sb.append(string.trim()+" ");
                        }
                    }
                    fill=sb.toString();
                    presentation.setItemText(fill);
                    presentation.setIcon(CommonUtil.getIcon());
                }
            });
            LookupElement element = PrioritizedLookupElement.withGrouping(lookupElementBuilder, 999);
            // Tags the item under MyKeyListener.AIX with true and the element type, so code
            // reading that key can tell these items apart.
            element.putUserData(MyKeyListener.AIX,new Aix(true,fillElement.getType()));
            lookupElements.add(element);
        }
        return lookupElements;
    }

}

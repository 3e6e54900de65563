/*
 * Turns predicted FillElements into IntelliJ completion entries, one per element, in input order.
 * Each entry shows the element's display text with runs of spaces collapsed, plus the plugin icon.
 * Each entry is grouped at priority 999 and carries an Aix marker holding the element's type. Only
 * type 0 elements get an insert handler, which pulls the caret back over the element's key length
 * and reopens completion when the inserted text continues with a dot.
 */
package com.fenbelor.aixcoder.predict.onLine.java;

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

public class JavaOnlineLookupElement implements ILookupElement {
    @Override
    public List<LookupElement> getLookupElement(List<FillElement> fillElements) {
        List<LookupElement> lookupElements = new ArrayList<>();
        for (FillElement fillElement : fillElements) {

            // The FillElement itself is the lookup object, so the handler and renderer read it
            // back through getObject.
            LookupElementBuilder lookupElementBuilder = LookupElementBuilder.create(fillElement);
            if (fillElement.getType() == 0) {
                lookupElementBuilder = lookupElementBuilder.withInsertHandler((insertionContext, lookupElement) -> {
                    if (lookupElement.getObject() instanceof FillElement) {
                        EditorHelper editorHelper = ApplicationConfig.getInstance().getEditorHelper();
                        int keySize = fillElement.getKeySize();
                        if (editorHelper != null && keySize != 0) {
                            // Moves the caret back keySize characters from where the insertion
                            // left it, and does nothing when no editor helper is registered.
                            editorHelper.moveCaretToOffset(editorHelper.getCaretOffset() - fillElement.getKeySize());
                        }
                        String lookupString = lookupElement.getLookupString();
                        if (keySize != 0) {
                            try {
                                // reopen completion if the inserted tail starts with a dot
                                lookupString = lookupString.substring(lookupString.length() - 1 - keySize);
                                if (lookupString.startsWith(".")) {
                                    OpenCompletionContributor.open(insertionContext.getEditor(), null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // With no key length the whole inserted string is checked, so a
                            // candidate such as "list." opens a new completion popup straight
                            // away.
                            if (lookupElement.getLookupString().endsWith(".")) {
                                OpenCompletionContributor.open(insertionContext.getEditor(), null);
                            }
                        }
                    }
                });
            }

            lookupElementBuilder = lookupElementBuilder.withRenderer(new LookupElementRenderer<LookupElement>() {
                @Override
                public void renderElement(LookupElement lookupElement, LookupElementPresentation presentation) {
                    String fill = ((FillElement) lookupElement.getObject()).getShowFill();
                    //string.split 会产生多余的"" 忽略掉
                    String[] strings = fill.split(" ");
                    StringBuilder sb = new StringBuilder();
                    for (String string : strings) {
                        if (!"".equals(string)) {
                            sb.append(string.trim()).append(" ");
                        }
                    }
                    fill = sb.toString();
                    presentation.setItemText(fill);
                    presentation.setIcon(CommonUtil.getIcon());
                }
            });
            //设置优先级，使 aixcoder 的补全排在前面
            LookupElement element = PrioritizedLookupElement.withGrouping(lookupElementBuilder, 999);
            // Stores an Aix marker made from false and the element's type under the
            // MyKeyListener.AIX key, where code holding the lookup element can read it back.
            element.putUserData(MyKeyListener.AIX, new Aix(false, fillElement.getType()));
            lookupElements.add(element);
        }
        return lookupElements;
    }
}

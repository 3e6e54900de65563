/*
 * Turns fill elements from a local prediction into IntelliJ completion entries. Each entry wraps
 * its FillElement and gets a renderer that collapses repeated spaces in the display text and adds
 * the plugin icon. It is then wrapped with grouping 999 and tagged with an Aix marker carrying the
 * element's type. Type 0 elements also get an insert handler that runs after insertion, moves the
 * caret back by the key size, and reopens completion depending on the inserted text.
 */
package com.fenbelor.aixcoder.predict.local.js;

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

public class JSLocalLookupElement implements ILookupElement {

    @Override
    public List<LookupElement> getLookupElement(List<FillElement> fillElements) {
        List<LookupElement> lookupElements = new ArrayList<>();
        for (FillElement fillElement : fillElements) {
            LookupElementBuilder lookupElementBuilder = LookupElementBuilder.create(fillElement);
            // Only type 0 entries get the caret and reopen handler; other types use the default
            // insertion.
            if (fillElement.getType() == 0) {
                lookupElementBuilder = lookupElementBuilder.withInsertHandler((insertionContext, lookupElement) -> {
                    if (lookupElement.getObject() instanceof FillElement) {
                        EditorHelper currentEditor = ApplicationConfig.getInstance().getEditorHelper();
                        //get key size and move caret
                        int keySize = fillElement.getKeySize();
                        // The caret steps back from its current offset by keySize: caret 120 with
                        // keySize 3 lands at 117. If the editor helper is null or keySize is 0,
                        // the caret stays put.
                        if (currentEditor != null && keySize != 0) {
                            currentEditor.moveCaretToOffset(currentEditor.getCaretOffset() - fillElement.getKeySize());
                        }
                        String lookupString = lookupElement.getLookupString();
                        //get select text
                        if (keySize != 0) {
                            try {
                                // Keeps the last keySize + 1 characters: "foo.bar" with keySize 3
                                // gives substring(3) = ".bar", so completion reopens. If keySize +
                                // 1 exceeds the length, substring throws and the catch only prints
                                // the trace.
                                lookupString = lookupString.substring(lookupString.length() - 1 - keySize);
                                //if select text starts with "." reopen completion
                                if (lookupString.startsWith(".")) {
                                    OpenCompletionContributor.open(insertionContext.getEditor(), null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            //if lookupString ends with "." reopen completion
                            if (lookupElement.getLookupString().endsWith(".")) {
                                OpenCompletionContributor.open(insertionContext.getEditor(), null);
                            }
                        }
                    }
                });
            }
            lookupElementBuilder = lookupElementBuilder.withRenderer(new LookupElementRenderer<LookupElement>() {
                @Override
                public void renderElement(LookupElement element, LookupElementPresentation presentation) {
                    // The cast holds because every builder here is created from a FillElement at
                    // the top of the loop.
                    String fill = ((FillElement) element.getObject()).getShowFill();
                    // Splitting on single spaces yields empty strings for runs of spaces. Skipping
                    // them collapses each run to one space, so "a  b" renders as "a b " with a
                    // trailing space.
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
            // Wraps the entry with grouping value 999, which the completion sorter uses when
            // ordering groups of entries.
            LookupElement element = PrioritizedLookupElement.withGrouping(lookupElementBuilder, 999);
            // Marks the entry under the MyKeyListener.AIX key with this element's type, so other
            // code can tell these entries apart.
            element.putUserData(MyKeyListener.AIX, new Aix(true, fillElement.getType()));
            lookupElements.add(element);
        }
        return lookupElements;
    }

}

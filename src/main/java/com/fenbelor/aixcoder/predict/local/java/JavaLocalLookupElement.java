/*
 * Turns each FillElement from the local model into an IDE completion item. Each item gets a fixed
 * priority, a renderer that tidies the display text, and an Aix marker holding the element type.
 * Elements of type 0 also get an insert handler. That handler moves the caret back by the
 * element's key size and reopens completion when the inserted text reaches a dot. Elements flagged
 * for error recovery also carry a marker under MyKeyListener.errorRecovery.
 */
package com.fenbelor.aixcoder.predict.local.java;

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

public class JavaLocalLookupElement implements ILookupElement {
    @Override
    public List<LookupElement> getLookupElement(List<FillElement> fillElements) {
        List<LookupElement> lookupElements = new ArrayList<>();
        for (FillElement fillElement : fillElements) {
            // The FillElement itself becomes the lookup object, so its toString() supplies the
            // lookup string. The handler and renderer cast it back.
            LookupElementBuilder lookupElementBuilder = LookupElementBuilder.create(fillElement);
            if (fillElement.getType() == 0) {
                lookupElementBuilder = lookupElementBuilder.withInsertHandler((insertionContext, lookupElement) -> {
                    if (lookupElement.getObject() instanceof FillElement) {
                        EditorHelper editorHelper = ApplicationConfig.getInstance().getEditorHelper();
                        // Key size is read from the loop's FillElement captured by the lambda, not
                        // from the lookup element passed in.
                        int keySize = fillElement.getKeySize();
                        if (editorHelper != null && keySize != 0) {
                            // The caret steps back from its current offset, for example from 50 to
                            // 47 when the key size is 3. This happens only when an EditorHelper is
                            // registered.
                            editorHelper.moveCaretToOffset(editorHelper.getCaretOffset() - fillElement.getKeySize());
                        }
                        String lookupString = lookupElement.getLookupString();
                        if (keySize != 0) {
                            try {
                                // Keeps the last keySize+1 characters. For "foo.bar" with key size
                                // 3 that is substring(3) = ".bar", which starts with a dot and so
                                // reopens completion.
                                lookupString = lookupString.substring(lookupString.length() - 1 - keySize);
                                if (lookupString.startsWith(".")) {
                                    OpenCompletionContributor.open(insertionContext.getEditor(), null);
                                }
                            } catch (Exception e) {
                                // If keySize+1 exceeds the lookup string's length, substring
                                // throws. The error is only printed and completion is not
                                // reopened.
                                e.printStackTrace();
                            }
                        } else {
                            // With no key size, completion reopens only when the whole lookup
                            // string ends with a dot.
                            if (lookupElement.getLookupString().endsWith(".")) {
                                OpenCompletionContributor.open(insertionContext.getEditor(), null);
                                return;
                            }
                        }
                    }
                });
            }
            lookupElementBuilder = lookupElementBuilder.withRenderer(new LookupElementRenderer<LookupElement>() {
                @Override
                public void renderElement(LookupElement element, LookupElementPresentation presentation) {
                    // The list shows getShowFill rather than the lookup string. Splitting on
                    // single spaces and skipping empty pieces collapses runs of spaces, so "a  b"
                    // is shown as "a b " with a trailing space.
                    String fill = ((FillElement) element.getObject()).getShowFill();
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
            if (fillElement.isErrorRecovery()) {
                lookupElementBuilder.putUserData(MyKeyListener.errorRecovery, "6");
            }
            // Every item gets priority 200000, so they all rank alike against each other.
            LookupElement element = PrioritizedLookupElement.withPriority(lookupElementBuilder, 200000);
            // The marker goes on the prioritized wrapper, which is the object added to the result
            // list.
            element.putUserData(MyKeyListener.AIX, new Aix(true, fillElement.getType()));
            lookupElements.add(element);
        }
        return lookupElements;
    }

}

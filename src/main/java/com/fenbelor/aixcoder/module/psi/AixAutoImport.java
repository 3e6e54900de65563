/*
 * Adds imports for class names found in a span of inserted text. Each token is mapped to the PSI
 * reference at its offset, and duplicate and non-Java references are dropped. Inside the callback
 * given to AixApplication.runReadActionOnPooledThread, ImportClassFix supplies candidate classes
 * and each reference gets an AixImport holding a prepared AddImportAction. Single-candidate
 * imports are then run, the list is stored on the editor under HandImportListener.aixImportKey,
 * and the first multi-candidate import is started.
 */
package com.fenbelor.aixcoder.module.psi;

import com.intellij.codeInsight.daemon.impl.actions.AddImportAction;
import com.intellij.codeInsight.daemon.impl.quickfix.ImportClassFix;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiReference;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.listener.HandImportListener;
import com.fenbelor.aixcoder.module.stat.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 自动导包
 *
 */
public class AixAutoImport {

    /**
     * selectionStart must be the offset in psiFile where selectedText begins, because every token
     * offset is added to it; blank or null text does nothing.
     */
    public static void addImports(String selectedText, int selectionStart, Editor editor, PsiFile psiFile) {
        if (StringUtils.isNotBlank(selectedText)) {
            List<PsiReference> psiReferenceList = new ArrayList<>();
            String[] tokens = Token.tokenizer(selectedText).toArray(new String[0]);

            // Each token is looked up where it stands in the text: tokens need not be one character
            // apart ("List<String>" has none between them, "a  =  b" has two).
            int position = 0;
            for (String token : tokens) {
                // Searching from the end of the previous token maps a repeated token to its own
                // occurrence: with selectionStart 100, text "a = a" and tokens a, = and a, the
                // second "a" is found at 4 and looked up at offset 104, not 100.
                position = selectedText.indexOf(token, position);
                PsiReference reference = psiFile.findReferenceAt(selectionStart + position);
                if (reference != null) {
                    psiReferenceList.add(reference);
                }
                position += token.length();
            }

            //去除重复的引用和非Java类引用

            Map<String, Integer> filter = new HashMap<>();
            for (int i = 0; i < psiReferenceList.size(); i++) {
                PsiReference psiReference = psiReferenceList.get(i);

                // Anything that is not a PsiJavaCodeReferenceElement is removed here because the
                // pooled callback casts every remaining reference to that type.
                if (psiReference instanceof PsiJavaCodeReferenceElement) {
                    String key = psiReference.getElement().getText();
                    if (filter.containsKey(key)) {
                        // Duplicates are judged by source text; remove(i) shifts the next
                        // reference into slot i, and stepping i back lets the loop's i++ land on
                        // it again instead of skipping it.
                        psiReferenceList.remove(i);
                        //更新游标
                        i = i - 1;
                    } else {
                        filter.put(psiReference.getElement().getText(), i);
                    }
                } else {
                    psiReferenceList.remove(i);
                    //更新游标
                    i = i - 1;
                }
            }

            Project project = editor.getProject();

            AixApplication.runReadActionOnPooledThread(() -> {
                List<AixImport> aixImportList = new ArrayList<>();

                for (PsiReference psiReference : psiReferenceList) {
                    ImportClassFix importClassFix = new ImportClassFix((PsiJavaCodeReferenceElement) psiReference);
                    List<? extends PsiClass> classesToImport = importClassFix.getClassesToImport();
                    // A reference with no candidate class gets no AixImport, so it is neither
                    // imported nor stored on the editor.
                    if (classesToImport.isEmpty()) {
                        continue;
                    }
                    int size = classesToImport.size();
                    String psiNameText = psiReference.getElement().getText();

                    AixImport aixImport = new AixImport(psiReference, importClassFix, createAddImportAction(importClassFix.getClassesToImport().toArray(new PsiClass[0]), project, editor, (PsiJavaCodeReferenceElement) psiReference), psiNameText);

                    // Exactly one candidate marks the import as automatic; with two or more,
                    // autoImport stays false and the class is left to a manual choice.
                    if (size == 1) {
                        aixImport.setAutoImport(true);
                    }

                    aixImportList.add(aixImport);
                }


                // AddImportAction changes the file, so its execution is posted with invokeLater to
                // the event dispatch thread instead of running inside this read callback.
                ApplicationManager.getApplication().invokeLater(() -> {
                    for (AixImport aixImport : aixImportList) {
                        if (aixImport.isAutoImport()) {
                            aixImport.addImportAction.execute();
                        }
                    }
                });


                // putUserData replaces any list stored by an earlier call, and the stored list
                // includes the automatic entries too.
                editor.putUserData(HandImportListener.aixImportKey, aixImportList);


                //先执行第一个需要手动选择的导入
                ApplicationManager.getApplication().invokeLater(() -> {
                    // Queued after the automatic runnable, so single-candidate imports are applied
                    // first; break starts only the first multi-candidate import, and a list
                    // without one does nothing.
                    for (AixImport aixImport : aixImportList) {
                        if (!aixImport.isAutoImport()) {
                            aixImport.addImportAction.execute();
                            break;
                        }
                    }
                });

            });

        }

    }


    /**
     * Binding is overridden to a plain ref.bindToElement on the chosen class; ref is the same
     * element the action is constructed with.
     */
    protected static AddImportAction createAddImportAction(@NotNull PsiClass[] classes, @NotNull Project project, @NotNull Editor editor, PsiJavaCodeReferenceElement ref) {
        return new AddImportAction(project, ref, editor, classes) {
            @Override
            protected void bindReference(@NotNull PsiReference ref, @NotNull PsiClass targetClass) {
                ref.bindToElement(targetClass);
            }
        };
    }

    public static class AixImport {
        PsiReference psiReference;
        String psiNameText;
        ImportClassFix importClassFix;
        AddImportAction addImportAction;

        /**
         * False by default; set only when ImportClassFix found exactly one class.
         */
        boolean autoImport;

        public AixImport(PsiReference psiReference, ImportClassFix importClassFix, AddImportAction addImportAction, String psiNameText) {
            this.psiReference = psiReference;
            this.importClassFix = importClassFix;
            this.addImportAction = addImportAction;
            this.psiNameText = psiNameText;
        }


        public String getPsiNameText() {
            return psiNameText;
        }

        public void setPsiNameText(String psiNameText) {
            this.psiNameText = psiNameText;
        }

        public PsiReference getPsiReference() {
            return psiReference;
        }

        public boolean isAutoImport() {
            return autoImport;
        }

        public void setAutoImport(boolean autoImport) {
            this.autoImport = autoImport;
        }

        public AddImportAction getAddImportAction() {
            return addImportAction;
        }
    }

}

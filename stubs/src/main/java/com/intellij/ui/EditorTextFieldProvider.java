// Stand-in for the IntelliJ Platform API: makes EditorTextFields with customizations applied to their editor.
package com.intellij.ui;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;

public interface EditorTextFieldProvider {
    EditorTextField getEditorField(Language language, Project project, Iterable<? extends EditorCustomization> features);

    static EditorTextFieldProvider getInstance() {
        return (language, project, features) -> {
            // Language is ignored here, unlike IntelliJ.
            EditorTextField field = new EditorTextField("", project);
            for (EditorCustomization feature : features) {
                feature.customize(field.getEditor());
            }
            return field;
        };
    }
}

// Stand-in for the IntelliJ Platform API: the extended Document interface.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Document;

public interface DocumentEx extends Document {
    void setReadOnly(boolean readOnly);
}

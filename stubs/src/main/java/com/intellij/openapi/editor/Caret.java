// Stand-in for the IntelliJ Platform API: the caret of an editor.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;

public interface Caret extends UserDataHolder, Disposable {
    int getOffset();

    void moveToOffset(int offset);

    CaretVisualAttributes getVisualAttributes();

    void setVisualAttributes(CaretVisualAttributes attributes);
}

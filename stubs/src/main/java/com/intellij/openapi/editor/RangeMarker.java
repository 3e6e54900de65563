// Stand-in for the IntelliJ Platform API: a range of a document that follows its edits.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.UserDataHolder;

public interface RangeMarker extends UserDataHolder {
    int getStartOffset();

    int getEndOffset();
}

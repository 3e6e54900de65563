// Stand-in for the IntelliJ Platform API: a highlighted range of an editor.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.RangeMarker;

public interface RangeHighlighter extends RangeMarker {
    TextAttributes getTextAttributes();
}

// Stand-in for the IntelliJ Platform API: the range highlighters of an editor.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.util.UserDataHolder;

public interface MarkupModel extends UserDataHolder {
    RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer, TextAttributes attributes, HighlighterTargetArea targetArea);

    RangeHighlighter[] getAllHighlighters();

    void removeHighlighter(RangeHighlighter highlighter);
}

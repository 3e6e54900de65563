// Stand-in for the IntelliJ Platform API: the annotations an annotator made, as a list.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.util.TextRange;
import java.util.ArrayList;

public class AnnotationHolderImpl extends ArrayList<Annotation> implements AnnotationHolder {
    @Override
    public Annotation createAnnotation(HighlightSeverity severity, TextRange range, String message, String tooltip) {
        Annotation annotation = new Annotation(range.getStartOffset(), range.getEndOffset(), severity, message, tooltip);
        add(annotation);
        return annotation;
    }

    /** How many times the list was changed. */
    public int getModificationCount() {
        return modCount;
    }
}

// Stand-in for the IntelliJ Platform API: receives the annotations an annotator makes.
package com.intellij.lang.annotation;

import com.intellij.openapi.util.TextRange;

public interface AnnotationHolder {
    Annotation createAnnotation(HighlightSeverity severity, TextRange range, String message, String tooltip);
}

// Stand-in for the IntelliJ Platform API: a completion item for a live template (the stand-in never makes one).
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.lookup.LookupElement;

public abstract class LiveTemplateLookupElement extends LookupElement {
}

/*
 * Converts prediction fill results into IntelliJ completion lookup elements for display.
 */
package com.fenbelor.aixcoder.predict;

import com.intellij.codeInsight.lookup.LookupElement;
import com.fenbelor.aixcoder.core.FillElement;

import java.util.List;

public interface ILookupElement {
    List<LookupElement> getLookupElement(List<FillElement> fillElements);
}

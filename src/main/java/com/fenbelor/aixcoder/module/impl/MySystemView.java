/*
 * Component for showing completion items. It exposes its stored LookupImpl through getMyLookupImpl
 * and builds plain-text prefix matchers from a string with getPrefix.
 */
package com.fenbelor.aixcoder.module.impl;

import com.intellij.codeInsight.completion.PlainPrefixMatcher;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.completion.impl.CompletionSorterImpl;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.openapi.util.Key;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/*
 * @desc ：用于显示补全内容。
 */
@Component
public class MySystemView {


    private Logger logger = LoggerFactory.getLogger(getClass());
    private Key<PrefixMatcher> myMatcherKey;
    private Key<CompletionSorterImpl> mySorterKey = null;

    private com.intellij.codeInsight.lookup.impl.LookupImpl myLookupImpl;

    public LookupImpl getMyLookupImpl() {
        return myLookupImpl;
    }

    public synchronized void show(LookupElement[] lookupElements) {
    }


    /**
     * A new matcher is built for every call, with str as its prefix.
     */
    private PrefixMatcher getPrefix(String str) {
        return new PlainPrefixMatcher(str);
    }
}

// Stand-in for the IntelliJ Platform API: gives completion items a Comparable weight; smaller comes first unless negated.
package com.intellij.codeInsight.lookup;

public abstract class LookupElementWeigher {
    private final String myId;
    private final boolean myNegated;
    private final boolean myPrefixDependent;

    protected LookupElementWeigher(String id, boolean negated, boolean dependsOnPrefix) {
        myId = id;
        myNegated = negated;
        myPrefixDependent = dependsOnPrefix;
    }

    protected LookupElementWeigher(String id) {
        this(id, false, false);
    }

    public boolean isNegated() {
        return myNegated;
    }

    public Comparable weigh(LookupElement element, WeighingContext context) {
        return weigh(element);
    }

    public Comparable weigh(LookupElement element) {
        // Null here; the platform throws when no weigh method is overridden.
        return null;
    }

    @Override
    public String toString() {
        return myId;
    }
}

// Stand-in for the IntelliJ Platform API: the extended Lookup interface.
package com.intellij.codeInsight.lookup;

public interface LookupEx extends Lookup {
    void hideLookup(boolean explicitly);
}

// Stand-in for the IntelliJ Platform API: collection helpers.
package com.intellij.util.containers;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ContainerUtil {
    public static <T> Set<T> newConcurrentSet() {
        return ConcurrentHashMap.newKeySet();
    }
}

// Stand-in for the IntelliJ Platform API: a condition on objects.
package com.intellij.patterns;


public interface ElementPattern<T> {
}

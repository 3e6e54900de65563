// Stand-in for the IntelliJ Platform API: a Swing component offering data to the DataContext built from it.
package com.intellij.openapi.actionSystem;

@FunctionalInterface
public interface DataProvider {
    Object getData(String dataId);
}

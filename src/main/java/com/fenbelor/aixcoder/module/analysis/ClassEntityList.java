/*
 * An ArrayList of ClassEntity that adds no behaviour and passes its three constructors through to
 * ArrayList.
 */
package com.fenbelor.aixcoder.module.analysis;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * 类对象集合
 */
public class ClassEntityList extends ArrayList<ClassEntity> {
    public ClassEntityList() {
    }

    public ClassEntityList(int initialCapacity) {
        super(initialCapacity);
    }

    public ClassEntityList(@NotNull Collection<? extends ClassEntity> c) {
        super(c);
    }
}

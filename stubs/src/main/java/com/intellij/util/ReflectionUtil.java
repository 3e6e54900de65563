// Stand-in for the IntelliJ Platform API: reflection helpers.
package com.intellij.util;

import java.util.List;
import java.util.stream.Collectors;

public class ReflectionUtil {
    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    /** The class of the method that called the method calling this one. */
    public static Class<?> getGrandCallerClass() {
        List<Class<?>> frames = WALKER.walk(s -> s.limit(3).map(StackWalker.StackFrame::getDeclaringClass).collect(Collectors.toList()));
        return frames.size() < 3 ? null : frames.get(2);
    }
}

// Stand-in for the IntelliJ Platform API: visits a file tree (see VfsUtilCore.visitChildrenRecursively).
package com.intellij.openapi.vfs;

import java.util.Arrays;
import java.util.List;

public abstract class VirtualFileVisitor<T> {
    public static final Option SKIP_ROOT = new Option();
    public static final Option ONE_LEVEL_DEEP = new Option();
    public static final Option NO_FOLLOW_SYMLINKS = new Option();
    public static final Result CONTINUE = new Result(false);
    public static final Result SKIP_CHILDREN = new Result(true);

    final List<Option> options;

    protected VirtualFileVisitor(Option... options) {
        this.options = Arrays.asList(options);
    }

    /** Returns false to skip the children of the file. */
    public boolean visitFile(VirtualFile file) {
        return true;
    }

    public Result visitFileEx(VirtualFile file) {
        return visitFile(file) ? CONTINUE : SKIP_CHILDREN;
    }

    public void afterChildrenVisited(VirtualFile file) {
    }

    public static class Option {
        private Option() {
        }
    }

    public static final class Result {
        public final boolean skipChildren;

        private Result(boolean skipChildren) {
            this.skipChildren = skipChildren;
        }
    }
}

// Stand-in for the IntelliJ Platform API: file-tree helpers.
package com.intellij.openapi.vfs;

public class VfsUtilCore {
    public static VirtualFileVisitor.Result visitChildrenRecursively(VirtualFile root, VirtualFileVisitor<?> visitor) {
        visit(root, visitor, 0);
        // Always CONTINUE; the platform can return a skipTo result aimed at a parent.
        return VirtualFileVisitor.CONTINUE;
    }

    private static void visit(VirtualFile file, VirtualFileVisitor<?> visitor, int depth) {
        boolean skipRoot = depth == 0 && visitor.options.contains(VirtualFileVisitor.SKIP_ROOT);
        if (!skipRoot && visitor.visitFileEx(file).skipChildren) {
            return;
        }
        if (file.isDirectory() && (depth == 0 || !visitor.options.contains(VirtualFileVisitor.ONE_LEVEL_DEEP))) {
            for (VirtualFile child : file.getChildren()) {
                visit(child, visitor, depth + 1);
            }
        }
        if (!skipRoot) {
            visitor.afterChildrenVisited(file);
        }
    }
}

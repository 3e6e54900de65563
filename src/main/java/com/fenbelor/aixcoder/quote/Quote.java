package com.fenbelor.aixcoder.quote;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the current document can name without a new import: its explicit imports, its star imports,
 * its own package with the project's classes in it, and the project's packages. scanProject fills
 * the project part; document refreshes the rest from the text of the current document.
 */
public class Quote {

    private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);
    private static final Pattern IMPORT = Pattern.compile("^\\s*import\\s+(?:static\\s+)?([\\w.]+?)(\\.\\*)?\\s*;", Pattern.MULTILINE);

    /** package name -> simple names of the project's classes in it */
    private static volatile Map<String, Set<String>> projectPackages = Collections.emptyMap();
    /** qualified name -> simple name, for each single-type import */
    private static volatile Map<String, String> documentImportsMap = Collections.emptyMap();
    /** package -> package, for each "import a.b.*" */
    private static volatile Map<String, String> documentStarImportsMap = Collections.emptyMap();
    /** the document's package and the qualified names of the project's classes in it */
    private static volatile Map<String, String> documentUserPackagesMap = Collections.emptyMap();

    /**
     * Walks the .java files under basePath (hidden folders and node_modules skipped) and records
     * each file's package and class name. Unreadable files are skipped.
     */
    public static void scanProject(String basePath) {
        if (basePath == null || !Files.isDirectory(Paths.get(basePath))) {
            return;
        }
        Map<String, Set<String>> found = new HashMap<>();
        try {
            Files.walkFileTree(Paths.get(basePath), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    String name = String.valueOf(dir.getFileName());
                    boolean skip = name.equals("node_modules") || (name.startsWith(".") && !dir.toString().equals(basePath));
                    return skip ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    String name = file.getFileName().toString();
                    if (name.endsWith(".java")) {
                        try {
                            String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                            found.computeIfAbsent(packageOf(text), k -> new TreeSet<>()).add(name.substring(0, name.length() - 5));
                        } catch (IOException ignored) {
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
        projectPackages = found;
    }

    /**
     * Reads the package and import lines of the current document's text.
     */
    public static void document(String text) {
        if (text == null) {
            return;
        }
        Map<String, String> imports = new HashMap<>();
        Map<String, String> stars = new HashMap<>();
        Matcher m = IMPORT.matcher(text);
        while (m.find()) {
            String name = m.group(1);
            if (m.group(2) != null) {
                stars.put(name, name);
            } else {
                imports.put(name, name.substring(name.lastIndexOf('.') + 1));
            }
        }
        String pkg = packageOf(text);
        Map<String, String> users = new HashMap<>();
        users.put(pkg, pkg);
        for (String cls : projectPackages.getOrDefault(pkg, Collections.emptySet())) {
            users.put(pkg.isEmpty() ? cls : pkg + "." + cls, cls);
        }
        documentImportsMap = imports;
        documentStarImportsMap = stars;
        documentUserPackagesMap = users;
    }

    public static Map<String, String> getDocumentImportsMap() {
        return documentImportsMap;
    }

    public static Map<String, String> getDocumentUserPackagesMap() {
        return documentUserPackagesMap;
    }

    public static Map<String, String> getDocumentStarImportsMap() {
        return documentStarImportsMap;
    }

    /**
     * True when the name is a package that holds classes of the scanned project.
     */
    public static boolean isPackage(String name) {
        return projectPackages.containsKey(name);
    }

    private static String packageOf(String text) {
        Matcher m = PACKAGE.matcher(text);
        return m.find() ? m.group(1) : "";
    }
}

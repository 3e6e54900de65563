// Stand-in for the IntelliJ Platform API: a major.minor.bugfix version.
package com.intellij.openapi.util;

public class Version implements Comparable<Version> {
    public final int major;
    public final int minor;
    public final int bugfix;

    public Version(int major, int minor, int bugfix) {
        this.major = major;
        this.minor = minor;
        this.bugfix = bugfix;
    }

    /** Reads the leading numbers of up to three dot-separated parts; null when the first is not a number. */
    public static Version parseVersion(String version) {
        if (version == null) {
            return null;
        }
        String[] parts = version.trim().split("[.]");
        int[] numbers = new int[3];
        for (int i = 0; i < Math.min(3, parts.length); i++) {
            String digits = parts[i].replaceFirst("^(\\d*).*$", "$1");
            if (digits.isEmpty()) {
                if (i == 0) {
                    return null;
                }
                break;
            }
            try {
                numbers[i] = Integer.parseInt(digits);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return new Version(numbers[0], numbers[1], numbers[2]);
    }

    @Override
    public int compareTo(Version o) {
        return major != o.major ? Integer.compare(major, o.major)
                : minor != o.minor ? Integer.compare(minor, o.minor) : Integer.compare(bugfix, o.bugfix);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        return (major * 31 + minor) * 31 + bugfix;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + bugfix;
    }
}

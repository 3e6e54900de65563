// Stand-in for the IntelliJ Platform API: an IDE build number such as IU-213.1.
package com.intellij.openapi.util;

import java.util.Arrays;
import java.util.stream.Collectors;

public class BuildNumber implements Comparable<BuildNumber> {
    private final String productCode;
    private final int[] components;

    public BuildNumber(String productCode, int... components) {
        this.productCode = productCode == null ? "" : productCode;
        this.components = components;
    }

    public static BuildNumber fromString(String version) {
        if (version == null || version.isBlank()) {
            return null;
        }
        String code = "";
        String rest = version.trim();
        int dash = rest.indexOf('-');
        if (dash > 0 && !Character.isDigit(rest.charAt(0))) {
            code = rest.substring(0, dash);
            rest = rest.substring(dash + 1);
        }
        try {
            // A part such as SNAPSHOT gives null here. The platform reads it as the largest value.
            return new BuildNumber(code, Arrays.stream(rest.split("\\.")).mapToInt(Integer::parseInt).toArray());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public int getBaselineVersion() {
        return components[0];
    }

    public String asStringWithoutProductCode() {
        return Arrays.stream(components).mapToObj(String::valueOf).collect(Collectors.joining("."));
    }

    public String asString() {
        return productCode.isEmpty() ? asStringWithoutProductCode() : productCode + "-" + asStringWithoutProductCode();
    }

    @Override
    public int compareTo(BuildNumber o) {
        return Arrays.compare(components, o.components);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BuildNumber && productCode.equals(((BuildNumber) o).productCode) && Arrays.equals(components, ((BuildNumber) o).components);
    }

    @Override
    public int hashCode() {
        return productCode.hashCode() * 31 + Arrays.hashCode(components);
    }

    @Override
    public String toString() {
        return asString();
    }
}

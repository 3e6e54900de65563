/*
 * Arithmetic on doubles through BigDecimal.valueOf, which uses each double's shortest decimal
 * string, so values such as 0.1 and 0.2 are combined as exact decimals before being turned back
 * into a double.
 */
package com.fenbelor.aixcoder.lib;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Decimal arithmetic on doubles without binary rounding noise (0.1 + 0.2 gives 0.3).
 */
public class CalculateUtils {

    private CalculateUtils() {
        //utility class
    }

    public static double add(double a, double b) {
        return BigDecimal.valueOf(a).add(BigDecimal.valueOf(b)).doubleValue();
    }

    public static double mul(double a, double b) {
        return BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(b)).doubleValue();
    }

    /**
     * a / b rounded half-up to scale decimal places.
     */
    public static double div(double a, double b, int scale) {
        // A negative scale is refused before BigDecimal sees it.
        if (scale < 0) {
            throw new IllegalArgumentException("scale must be >= 0");
        }
        // div(2, 3, 2) gives 0.67. A b of 0 makes divide throw ArithmeticException.
        return BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), scale, RoundingMode.HALF_UP).doubleValue();
    }

    public static double round(double v, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException("scale must be >= 0");
        }
        return BigDecimal.valueOf(v).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }
}

/*
 * Holds the UTF-8 Charset, looked up by name when the class loads.
 */
package com.fenbelor.aixcoder.lib;

import java.nio.charset.Charset;

public class StandardCharsets {
    public static final Charset UTF_8 = Charset.forName("UTF-8");
}

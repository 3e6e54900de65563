/*
 * Operating-system families, with Other for anything not classed otherwise.
 */
package com.fenbelor.aixcoder.module;

enum OSType {
    Windows, MacOS, Linux, Other
}

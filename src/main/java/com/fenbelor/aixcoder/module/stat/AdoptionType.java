/*
 * Names two adoption sources, LOCAL and REMOTE, with no fields or behavior.
 */
package com.fenbelor.aixcoder.module.stat;

public enum AdoptionType {
    LOCAL, REMOTE
}

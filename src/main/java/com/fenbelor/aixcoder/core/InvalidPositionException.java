/*
 * Checked exception with no added state, used to signal an invalid position.
 */
package com.fenbelor.aixcoder.core;

public class InvalidPositionException extends Exception {
}

/*
 * Load state of a per-extension vocabulary: none, downloading, or loaded.
 */
package com.fenbelor.aixcoder.staticAnalysis;

public enum VocabType {
    NULL,LOADING,SUCCESS
}

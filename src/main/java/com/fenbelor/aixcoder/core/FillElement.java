/*
 * Serializable value object for one completion candidate: the text to insert (fill), optional
 * display text, prefix, tokens and the cursor line context, plus a type, reserve and
 * error-recovery flags and a list of rescue JSON objects. Its constructors fill different subsets
 * of these fields, and any field a constructor does not set stays null, 0 or false. getShowFill
 * falls back to fill when no display text was given, and toString returns fill.
 */
package com.fenbelor.aixcoder.core;

import com.alibaba.fastjson.JSONObject;
import com.intellij.codeInsight.completion.CompletionResultSet;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class FillElement implements Serializable {
    private String fill;
    private String prefix;
    private List<String> tokens;
    String current;
    int keySize;
    String beforeCursorLine;
    String afterCursorLine;
    String showFill;
    /**
     * Defaults to 0 unless the five-argument constructor or setType sets it.
     */
    int type=0;
    boolean reserveField=false;
    List<JSONObject> rescues;
    boolean errorRecovery=false;
    /**
     * Display text equals fill (see getShowFill).
     */
    public FillElement(String fill, String prefix, List<String> tokens, String current,int keySize,String beforeCursorLine,String afterCursorLine) {
        this(fill, prefix, tokens, current, keySize, beforeCursorLine, afterCursorLine, null);
    }
    /**
     * Only this constructor and the one that delegates to it set keySize and the lines before and
     * after the cursor; other constructors leave these at 0 or null.
     */
    public FillElement(String fill, String prefix, List<String> tokens, String current,int keySize,String beforeCursorLine,String afterCursorLine,String showFill) {
        this.fill = fill;
        this.prefix = prefix;
        this.tokens = tokens;
        this.current = current;
        this.keySize=keySize;
        this.beforeCursorLine=beforeCursorLine;
        this.afterCursorLine=afterCursorLine;
        this.showFill=showFill;
    }
    public FillElement(String fill, String prefix, String tokens, String current,int type) {
        this.fill = fill;
        this.prefix = prefix;
        // The single string is wrapped as a one-element fixed-size list, so adding to it throws;
        // setTokens can replace it with a new list.
        this.tokens = Arrays.asList(tokens);
        this.current = current;
        this.type=type;
        // Display text is set equal to the inserted text here rather than left null.
        this.showFill=fill;
    }
    public void setRescues(List<JSONObject> rescues) {
        this.rescues=rescues;
    }
    public List<JSONObject>  getRescues() {
        return  rescues;
    }
    public void setErrorRecovery(boolean errorRecovery) {
        this.errorRecovery=errorRecovery;
    }
    public boolean isErrorRecovery() {
        return errorRecovery;
    }
    public void setReserveField(boolean reserveField) {
         this.reserveField=reserveField;
    }
    public boolean  isReserveField() {
         return reserveField;
   }
    /**
     * Sets only fill and current, so prefix, tokens and showFill stay null and getTokens returns
     * null.
     */
    public FillElement(String fill,String  current, CompletionResultSet result) {
        this.fill=fill;
        this.current=current;

    }
    public void setType(int type) {
        this.type=type;

    }
    public int getType() {
        return type;
    }
    public String getShowFill() {
        // Example: if fill is "foo()" and showFill is null, the popup text is "foo()".
        if(showFill==null){
            return  fill;
        }
        return showFill;
    }
    public void setFill(String fill) {
        this.fill = fill;
    }
    public void setCurrent(String current) {
        this.current = current;
    }

    public void setTokens(List<String> tokens) {
        this.tokens = tokens;
    }

    public String getFill() {
        return fill;
    }

    public String getPrefix() {
        return prefix;
    }

    public List<String> getTokens() {
        return tokens;
    }

    public String getCurrent() {
        return current;
    }
    public int getKeySize() {
        return keySize;
    }
    public String getAfterCursorLine() {
        return afterCursorLine;
    }
    public String getBeforeCursorLine() {
        return beforeCursorLine;
    }

    @Override
    public String toString() {
        // Returns the inserted text, not the display text, so string conversion shows fill even
        // when showFill differs.
        return fill;
    }
}

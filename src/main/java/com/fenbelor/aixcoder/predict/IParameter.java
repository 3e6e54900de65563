/*
 * Builds the string parameter map for a prediction from the current editor, and offers a refresh
 * method plus two no-argument callbacks, Conflict and Success.
 */
package com.fenbelor.aixcoder.predict;

import com.fenbelor.aixcoder.core.CurrentEditorImpl;

import java.util.Map;

public interface IParameter {

    /**
     * 获取参数。
     * @param editor 当前编辑器
     */
    Map<String,String> parameters(CurrentEditorImpl editor);

    /**
     * 更新参数
     */
    Map<String,String> updateParameters();

    void Conflict();

    void Success();
}

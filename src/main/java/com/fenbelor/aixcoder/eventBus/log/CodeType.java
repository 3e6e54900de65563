/*
 * Kinds of editor events; CodeLog stores the chosen constant as each entry's type field.
 */
package com.fenbelor.aixcoder.eventBus.log;

/**
 * 枚举类别
 */
public enum CodeType {
    itemSelected_coderLogFile ,
    itemSelected_getAdoptFile ,
    not_log_a_z,
    INSERT,
    DELETE,
    ALERT,
    APPLY,//应用
    ALERT_INLAY,
    ALERT_INLAY_END,
    APPLY_INLAY,
    APPLY_POINT,
    FILE;
}

/*
 * Lists four document kinds as plain constants with no fields or methods.
 */
package com.fenbelor.aixcoder.module.stat;

/**
 * 文档类型
 */
public enum DocumentType {

    SYS_ADD,

    /**
     * 删除sys
     */
    SYS_DEL,

    AIX_ADD,

    /**
     * 使用别人的api
     */
    API_USE

}

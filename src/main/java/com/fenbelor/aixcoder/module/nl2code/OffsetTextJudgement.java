package com.fenbelor.aixcoder.module.nl2code;

/**
 * Result of checking whether the caret position qualifies for generation. Anything other than
 * PASSED names the first check that failed.
 */
public enum OffsetTextJudgement {
    PASSED,   //通过检查
    NO_EVENT_BUS,     //无事件总线
    IS_ENTERPRISE,    //企业版
    PROJECT_NULL,     //项目为空
    EDITOR_NOT_EDITOR_IMPL,            //目标编辑器无效或不是目标类
    PROJECT_DISPOSED,    //项目已被销毁
    PSI_FILE_NULL,    //当前文件为空
    PSI_METHOD_NULL,  //当前函数签名为空
    PSI_METHOD_BODY_NULL,  // 当前函数代码体为空
    OUT_OF_TEXT_RANGE,      // 光标不在函数代码体内
    BAD_SIGNATURE      // 函数签名不符合要求
}

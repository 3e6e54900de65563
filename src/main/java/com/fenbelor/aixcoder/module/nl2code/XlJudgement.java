package com.fenbelor.aixcoder.module.nl2code;

/**
 * Result of the multi-line prediction checks. Anything other than PASSED names the failing
 * condition.
 */
public enum XlJudgement {
    PASSED,   //通过要求
    NO_EVENT_BUS,     //无事件总线
    NO_ENDPOINT, //无可用服务
    PROJECT_NULL,     //项目为空
    PROJECT_DISPOSED,     //项目已被销毁
    PSI_FILE_NULL,    //当前文件为空
    TEXT_FOLLOWED,    //光标后有文本跟随
    ELEMENT_NULL,     //当前语素为空
    PSI_CODE_BLOCK_NULL,  //当前语素所在函数代码块为空
    END_WITH_SEMICOLON    //当前句子以;结尾
}

package com.fenbelor.aixcoder.module.nl2code;

/**
 * Where the generated code in an nl2code run came from.
 */
public enum Nl2CodeCacheType {
    LOCAL, // 调用nl2code 开始时查看 缓存 有缓存 直接走这个流程
    REMOTE, // 调用nl2code 开始时查看 缓存 没缓存 远程访问
    NONE
}

/*
 * Sends a prediction request built from a parameter map and the file extension, and returns the
 * reply string. The default error handler adds one to AutoHint_local.localError and calls
 * startLocalServer with null.
 */
package com.fenbelor.aixcoder.predict;

import com.fenbelor.aixcoder.core.AutoHint_local;

import java.util.Map;

public interface IRequest {


    default  String getServerUrl(){
        return null;
    }

    /**
     * 请求预测
     * @param parameter 服务所需要的参数
     * @param ext 文件后缀
     * @return result
     */
    String request(Map<String,String> parameter, String ext, boolean executionInProcess, IParameter iParameter);

    default void localRequestError(Exception e){
        AutoHint_local.localError+=1;
        AutoHint_local.startLocalServer(null);
    }
}

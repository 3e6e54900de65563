/*
 * Appends correction records to text files in the AixEventBus directory. Each line is the two
 * arguments joined by a hyphen. logFix writes to fixFile.txt and logFixErr to fixErrFile.txt. Both
 * return at once when the event bus is disabled, and otherwise write on a pooled thread so callers
 * never wait.
 */
package com.fenbelor.aixcoder.eventBus.fix;

import com.intellij.openapi.application.ApplicationManager;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.eventBus.AixEventBus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class FixLog {
    /**
     * Created eagerly at class load; getInstance always returns this same object.
     */
    final static FixLog fixLog = new FixLog();
    public static FixLog getInstance(){
        return fixLog;
    }

    /**
     * 记录纠错句的log日志
     */
    public void logFix(String r,String s){
        if(!AixEventBus.getInstance().isEnable()){return;}
        ApplicationManager.getApplication().executeOnPooledThread(()->{
            try {
                //获取文件路径path
                Path stat = Paths.get(AixEventBus.getInstance().getPath(ConfigState.getInstance().enabled), "fixFile.txt");
                //写入内容
                Files.write(stat, (String.join("-",r,s)+"\n").getBytes("UTF-8"), StandardOpenOption.APPEND, StandardOpenOption.CREATE);
            }catch (Exception e){e.printStackTrace();}
        });

    }

    /**
     * 记录纠错失败的log日志
     */
    public void logFixErr(String second, String first) {
        // Arguments are written in the order passed, so second comes before first in the line.
        if(!AixEventBus.getInstance().isEnable()){return;}
        ApplicationManager.getApplication().executeOnPooledThread(()->{
            try {
                //获取文件路径path
                Path stat = Paths.get(AixEventBus.getInstance().getPath(ConfigState.getInstance().enabled), "fixErrFile.txt");
                //写入内容
                Files.write(stat, (String.join("-",second,first)+"\n").getBytes("UTF-8"), StandardOpenOption.APPEND, StandardOpenOption.CREATE);
            }catch (Exception e){e.printStackTrace();}
        });
    }
}

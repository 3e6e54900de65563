/*
 * Singleton that, once init is called, registers an instance of a subscriber class, looked up by
 * name, with the default greenrobot EventBus. isEnable reports whether init got as far as setting
 * the bus.
 */
package com.fenbelor.aixcoder.module.common.bus;

import org.greenrobot.eventbus.EventBus;

public class AnalysisBus {


    public EventBus bus;

    private static AnalysisBus analysisBus=new AnalysisBus();

    public static AnalysisBus getInstance() {
        return analysisBus;
    }

    public void init(){

        try {
            // Loading the class by name lets init continue without it; if it is absent, bus stays
            // null and isEnable returns false.
            Class<?> aClass = Class.forName("com.fenbelor.aixcoder.module.analysis.AnalysisSub");

            bus = EventBus.getDefault();
            // bus is assigned before this line, so if instantiation fails, isEnable still returns
            // true although nothing was registered.
            bus.register(aClass.newInstance());
        } catch (ClassNotFoundException e) {
            //没有可注册的订阅类，则忽略
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    public boolean isEnable() {
        return bus != null;
    }

    public EventBus getBus() {
        return bus;
    }
}

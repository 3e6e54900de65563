/*
 * Wraps the default greenrobot EventBus. The first time getInstance finds no bus, it registers an
 * AutoImport subscriber; post then forwards events to that bus.
 */
package com.fenbelor.aixcoder.module.common.bus;

import com.fenbelor.aixcoder.module.psi.sub.AutoImport;

import org.greenrobot.eventbus.EventBus;

public class PsiEventBus {

    final static PsiEventBus psiEventBus=new PsiEventBus();

    EventBus bus;

    public static PsiEventBus getInstance(){
        // The registration happens once per process, on the first call, after which the same bus
        // is reused.
        if(psiEventBus.bus ==null){
            psiEventBus.registerList();
        }
        return psiEventBus;
    }

    /**
     * When reached through getInstance, bus is already set.
     */
    public void post(Object object){
        bus.post(object);
    }

    /**
     * Each call registers another new AutoImport object on the shared default bus, so both objects
     * receive every matching event.
     */
    public void registerList(){
        bus=EventBus.getDefault();
        bus.register(new AutoImport());

    }

}

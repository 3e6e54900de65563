/*
 * Receives BusAddImports events from EventBus on the main thread and passes their selected text,
 * start offset, editor and PSI file to AixAutoImport.addImports inside
 * AixApplication.runReadAction; any exception is printed and swallowed.
 */
package com.fenbelor.aixcoder.module.psi.sub;

import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.module.common.bus.BusAddImports;
import com.fenbelor.aixcoder.module.psi.AixAutoImport;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AutoImport {

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void addImports(BusAddImports busAddImports) {
        try {
            AixApplication.runReadAction(() -> {
                AixAutoImport.addImports(busAddImports.getSelectedText(), busAddImports.getSelectionStart(), busAddImports.getEditor(), busAddImports.getPsiFile());
                return null;
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

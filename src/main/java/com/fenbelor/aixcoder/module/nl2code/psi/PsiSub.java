/*
 * Receives request events on the EventBus main thread and answers each one by running the matching
 * HandlerPsi or XLHandler check on the event's editor and offset.
 */
package com.fenbelor.aixcoder.module.nl2code.psi;

import com.fenbelor.aixcoder.module.nl2code.xl.XLHandler;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PsiSub {

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void entitySub(EntitySub entity) {
        // An unknown action string leaves the result unset.
        switch (entity.action) {
            case "isComment" -> entity.setResult(HandlerPsi.getCommentAtCurrentOffset(entity.editor));
            case "offsetText" -> entity.setResult(HandlerPsi.offsetText(entity.editor, entity.offset));
            case "isOffsetText" -> entity.setResult(HandlerPsi.isOffsetText(entity.editor, entity.offset));
            case "isXl" -> entity.setResult(XLHandler.isXl(entity.editor));
            default -> {
            }
        }
    }
}

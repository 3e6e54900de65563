/*
 * Passes every key event from the IDE's global event queue to the listeners supplied by
 * KeyListenerFactory and to one shared MyKeyMouseListener, and passes mouse clicks to that same
 * listener. It never consumes an event.
 */
package com.fenbelor.aixcoder;

import com.intellij.ide.IdeEventQueue;
import com.fenbelor.aixcoder.listener.KeyListenerFactory;
import com.fenbelor.aixcoder.listener.MyKeyMouseListener;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.List;

import org.jetbrains.annotations.NotNull;

class AiXEventDispatcher implements IdeEventQueue.EventDispatcher {

    /**
     * The single listener that receives both key callbacks and click callbacks from this
     * dispatcher.
     */
    final MyKeyMouseListener myKeyEvent = new MyKeyMouseListener();

    /**
     * Fetched once, when the dispatcher is constructed.
     */
    final List<KeyListener> keyListenerList =
            KeyListenerFactory.getInstance().getKeyListenerList();


    @Override
    public boolean dispatch(@NotNull AWTEvent awtEvent) {
        if (awtEvent instanceof KeyEvent) {
            KeyEvent keyEvent = (KeyEvent) awtEvent;
            // Only typed, pressed and released IDs are routed. Any other key ID falls to default
            // and is ignored.
            switch (awtEvent.getID()) {
                case KeyEvent.KEY_TYPED:
                    // For typed keys the factory listeners run before myKeyEvent. For pressed and
                    // released keys, myKeyEvent runs first.
                    keyListenerList.forEach(e -> e.keyTyped(keyEvent));
                    myKeyEvent.keyTyped(keyEvent);
                    break;
                case KeyEvent.KEY_PRESSED:
                    myKeyEvent.keyPressed(keyEvent);
                    keyListenerList.forEach(e -> e.keyPressed(keyEvent));
                    break;
                case KeyEvent.KEY_RELEASED:
                    myKeyEvent.keyReleased(keyEvent);
                    keyListenerList.forEach(e -> e.keyReleased(keyEvent));
                    break;
                default:
                    break;
            }
        } else if (awtEvent instanceof MouseEvent) {
            //把鼠标的点击事件转发给键鼠监听器
            if (awtEvent.getID() == MouseEvent.MOUSE_CLICKED) {
                myKeyEvent.mouseClicked((MouseEvent) awtEvent);
            }
        }
        // Returning false leaves the event unconsumed, so the IDE still delivers it as usual.
        return false;
    }
}

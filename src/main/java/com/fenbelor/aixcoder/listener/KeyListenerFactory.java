/*
 * Holds one process-wide list of AWT key listeners that other code adds and removes through the
 * single instance. getKeyListenerList returns the live list itself rather than a copy, so callers
 * see whatever is registered at that moment.
 */
package com.fenbelor.aixcoder.listener;

import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

/**
 * 自定义快捷键事件监听
 */
public class KeyListenerFactory {
    static KeyListenerFactory keyListenerFactory=new KeyListenerFactory();
    List<KeyListener> keyListenerList=new ArrayList<>();

    public void addKeyListener(KeyListener keyListener){
        keyListenerList.add(keyListener);
    }
    public void removeKeyListener(KeyListener keyListener){
        keyListenerList.remove(keyListener);
    }

    public List<KeyListener> getKeyListenerList() {
        return keyListenerList;
    }

    public static KeyListenerFactory getInstance() {
        return keyListenerFactory;
    }

}

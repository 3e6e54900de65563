/*
 * One shared lookup listener that passes each item-selected event to every registered callback, in
 * the order they were added.
 */
package com.fenbelor.aixcoder.listener;

import com.intellij.codeInsight.lookup.LookupEvent;
import com.intellij.codeInsight.lookup.LookupListener;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * 智能提示项被选中监听
 */
public class ItemSelectedListener implements LookupListener {
    /**
     * Created eagerly, so every caller of getInstance gets this same object.
     */
    static ItemSelectedListener itemSelectedListener=new ItemSelectedListener();
    private final List<ItemSelectedCall> selectedCallList=new ArrayList<>();

    public static ItemSelectedListener getInstance() {
        return itemSelectedListener;
    }

    @Override
    public void itemSelected(@NotNull LookupEvent event) {
        // Callbacks run on the thread that delivers the lookup event, one after another.
        selectedCallList.forEach(e->e.call(event));
    }
    public void addItemSelectedCall(ItemSelectedCall itemSelectedCall){
        // The same callback can be added twice, and it is then called twice per event.
        selectedCallList.add(itemSelectedCall);
    }
    public void removeItemSelectedCall(ItemSelectedCall itemSelectedCall){
        // List removal drops only the first equal registration.
        selectedCallList.remove(itemSelectedCall);
    }


    public interface ItemSelectedCall{
        void call(@NotNull LookupEvent event);
    }
}

/*
 * When a lookup item is chosen, clears the inlays that the remote view drew in that lookup's
 * editor.
 */
package com.fenbelor.aixcoder.module;

import com.intellij.codeInsight.lookup.LookupEvent;
import com.fenbelor.aixcoder.completionContributor.online.view.RemoteView;
import com.fenbelor.aixcoder.listener.ItemSelectedListener;

import org.jetbrains.annotations.NotNull;

public class ItemSelectedOnlineResultClean implements ItemSelectedListener.ItemSelectedCall {

    @Override
    public void call(@NotNull LookupEvent event) {

        RemoteView.clearInlays(event.getLookup().getEditor(), false);
    }
}

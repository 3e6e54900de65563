/*
 * IDE service that records, by class name in a concurrent set, which startup activity classes have
 * run. addActivity returns false for a class already recorded, so a caller can run each activity
 * once. dispose forgets them all.
 */
package com.fenbelor.aixcoder.core;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.util.containers.ContainerUtil;

import java.util.Set;

public class InvokedStartupActivities implements Disposable {

    private final Set<String> activities = ContainerUtil.newConcurrentSet();

    public static InvokedStartupActivities getInstance() {
        return ServiceManager.getService(InvokedStartupActivities.class);
    }

    public boolean addActivity(Class<? extends AixCoderStartupActivity> activity) {
        return this.activities.add(activity.getName());
    }

    public boolean wasInvoked(Class<? extends AixCoderStartupActivity> activity) {
        return this.activities.contains(activity.getName());
    }

    public void dispose() {
        this.activities.clear();
    }
}

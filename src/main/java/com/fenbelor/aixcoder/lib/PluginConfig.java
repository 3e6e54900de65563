/*
 * Static helpers post IntelliJ balloon notifications, insert a pending completion and emit
 * developer diagnostics. Each notification is built and posted inside a task on a one-thread
 * scheduler, so a delay in milliseconds can be given and delayed notices fire one after another.
 * Two variants suppress repeats: one by a per-file familiarity value held in an LdCache, the other
 * by a uuid remembered in a map. notifiDev turns a JSON completion response into a line of tokens
 * with their probabilities or counts.
 */
package com.fenbelor.aixcoder.lib;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.core.AutoHint_local;
import com.fenbelor.aixcoder.core.LdCache;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class PluginConfig {
    /**
     * A single worker thread, so scheduled notices run one at a time in order of their due time.
     */
    final static ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);

    /**
     * getFileData hands out this same mutable map, so every caller reads and changes one shared
     * instance.
     */
    final static HashMap<String, Map<String, String>> fileData = new HashMap<>();

    static boolean staticFile = true;

    public static HashMap<String, Map<String, String>> getFileData() {
        return fileData;
    }


    /**
     * Holds the uuids already passed to notificationOneIde. Entries are only ever added, so each
     * uuid produces at most one notice while the class is loaded.
     */
    final static Map<String, Integer> notificationOneIdeMap = new HashMap<>();
    private static final Logger logger = Logger.getInstance(PluginConfig.class);

    private final static boolean stepping_flag = true;

    /**
     * Returns false when there is no pending fill element or its token list is empty. Otherwise it
     * inserts the element into the given lookup and returns true. For the EditorEnter action, each
     * <BREAK> token is first removed from the shared element's own token list, so later readers of
     * AutoHint_local.fillElement see the change.
     */
    public static boolean isInstall(String action, LookupImpl lookup) {
        if (AutoHint_local.fillElement == null || AutoHint_local.fillElement.getTokens().isEmpty()) {
            return false;
        }

        if (action.equals("EditorEnter")) {
            AutoHint_local.fillElement.getTokens().removeAll(Collections.singleton("<BREAK>"));
        }


        AutoHint_local.insertStringNew(AutoHint_local.fillElement, lookup);
        return true;
    }


    /**
     * Shows the notice only when familiarity has risen by at least 2 over the last value cached
     * for fileid; a missing entry counts as 0. For example, stored 3 and new 4 is skipped, while
     * stored 3 and new 5 shows it and stores 5.
     */
    public static void notification(String fileid, int familiarity, long time, String title, String text, NotificationType type, NotificationAction... actions) {
        LdCache ldCache = LdCache.getCache("systemNotification");

        int lastFamiliarity = ldCache.get(fileid) == null ? 0 : (int) ldCache.get(fileid);
        int change = familiarity - lastFamiliarity;
        if (change < 2) return;
        try {
            // The new value is stored before the notice is scheduled, so a repeated call with the
            // same familiarity is suppressed.
            ldCache.put(fileid, familiarity);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        PluginConfig.notification(time, title, text, type, actions);
    }

    public static void devNotification(String text) {
        // Shows the notice only when the log parameter equals exactly "true". A missing parameter
        // counts as "false", and the check is case-sensitive, unlike notifiDev.
        final HashMap<String, String> requestParameters = ApplicationConfig.getInstance().getRequestParameters();
        final String orDefault = requestParameters.getOrDefault("log", "false");
        if (orDefault.equals("true")) {
            notification(0, "开发模式", text, NotificationType.WARNING);
        }
    }


    /**
     * Builds and posts the notice after time milliseconds, adding the actions in the order given.
     * The future yields the posted Notification, or null when building or posting threw, because
     * the task prints and swallows the exception.
     */
    public static ScheduledFuture<Notification> notification(long time, final String title, final String text, NotificationType type, final NotificationAction... actions) {

        return scheduledExecutorService.schedule(() -> {
            try {
                final Notification notification = new Notification("", title, text, type);
                for (NotificationAction action : actions) {
                    notification.addAction(action);
                }
                Notifications.Bus.notify(notification);
                return notification;
            } catch (Exception exception) {
                exception.printStackTrace();
                return null;
            }
        }, time, TimeUnit.MILLISECONDS);

    }


    /**
     * Shorthand with no delay and a fixed title. notificationWarning, notificationInfo and
     * notificationError below also fix the type.
     */
    public static ScheduledFuture<Notification> notification(String text, NotificationType notificationType, NotificationAction... actions) {
        return notification(0, "aiXcoder", text, notificationType, actions);
    }

    public static ScheduledFuture<Notification> notificationWarning(String text, NotificationAction... actions) {
        return notification(0, "aiXcoder", text, NotificationType.WARNING, actions);
    }

    public static ScheduledFuture<Notification> notificationInfo(String text, NotificationAction... actions) {
        return notification(0, "aiXcoder", text, NotificationType.INFORMATION, actions);
    }

    public static ScheduledFuture<Notification> notificationError(String text, NotificationAction... actions) {
        return notification(0, "aiXcoder", text, NotificationType.ERROR, actions);
    }

    /**
     * Returns null without scheduling when the uuid was seen before. The uuid is recorded before
     * the task runs, so a notice that later fails to post is not retried under that uuid.
     */
    public static ScheduledFuture<Notification> notificationOneIde(String uuid, long time, final String title, final String text, NotificationType type, final NotificationAction... actions) {

        if (notificationOneIdeMap.containsKey(uuid)) {
            return null;
        }
        notificationOneIdeMap.put(uuid, 1);

        return scheduledExecutorService.schedule(() -> {
            try {
                final Notification notification = new Notification("", title, text, type);
                for (NotificationAction action : actions) {
                    notification.addAction(action);
                }
                Notifications.Bus.notify(notification);
                return notification;
            } catch (Exception exception) {
                exception.printStackTrace();
                return null;
            }
        }, time, TimeUnit.MILLISECONDS);

    }

    /**
     * Runs only when the log parameter parses as true through Boolean.valueOf, which ignores case,
     * and a verbose parameter exists with any value. Empty and "[]" responses are skipped.
     */
    public static void notifiDev(String responseResult, long timeMs) {
        String verbose = ApplicationConfig.getInstance().getRequestParameters().get("log");
        if (StringUtils.isNotBlank(verbose) && Boolean.valueOf(verbose)) {
            final HashMap<String, String> requestParameters = ApplicationConfig.getInstance().getRequestParameters();
            if (requestParameters.get("verbose") == null) {
                return;
            }
            if (StringUtils.isEmpty(responseResult) || "[]".equals(responseResult)) {
                return;
            }
            String ext = requestParameters.get("ext");

            StringBuffer sb = new StringBuffer();
            // Only the first element of the response array is read. The removals below change this
            // parsed object, not responseResult.
            JSONObject message = JSONArray.parseArray(responseResult).getJSONObject(0);
            String type = "";

            if ("rnn".equals(message.getString("type"))) {
                message.remove("current");
                message.remove("r_completion");
                message.remove("type");
                List<Double> srcList = new ArrayList<>(),
                        calList1 = new ArrayList<>(),
                        calList2 = new ArrayList<>();
                JSONArray raw_tokens = message.getJSONArray("raw_tokens");
                JSONArray prob = message.getJSONArray("prob");

                for (int i = 0; i < prob.size(); i++) {
                    Double b = prob.getDouble(i);
                    srcList.add(b);
                    if (i == 0) {
                        calList1.add(b);
                        calList2.add(b);
                    } else {
                        double add = CalculateUtils.add(calList1.get(i - 1), b);
                        calList1.add(CalculateUtils.div(add, 2.0, 8));
                        calList2.add(CalculateUtils.mul(calList2.get(i - 1), b));
                    }
                }

                // The loop runs over raw_tokens but indexes srcList, so prob must hold at least as
                // many entries as raw_tokens or get throws IndexOutOfBoundsException. Each entry
                // is written as token=value with the value rounded to 3 places.
                int size = raw_tokens.size();
                for (int i = 0; i < size; i++) {
                    sb.append(raw_tokens.get(i)).append("=")
                            .append(CalculateUtils.round(srcList.get(i), 3)).append(" - ");
                }
                // The title joins ext, the branch tag and timeMs: ext java and timeMs 42 give
                // java-[rnn], then the fixed label, then -42.
                notification(0, ext + "-[rnn]原始概率" + "-" + timeMs, sb.toString(), NotificationType.INFORMATION);

            } else {
                message.remove("current");
                message.remove("r_completion");
                // The removed type value is kept for the title, and a missing type appears there
                // as null. This branch lists the overall prob first, then each token with its
                // entry from counts, which must be at least as long as raw_tokens.
                type = (String) message.remove("type");
                JSONArray raw_tokens = message.getJSONArray("raw_tokens");
                JSONArray prob = message.getJSONArray("counts");

                sb.append("prob").append("=").append(message.getString("prob")).append(" - ");
                int size = raw_tokens.size();
                for (int i = 0; i < size; i++) {
                    sb.append(raw_tokens.get(i)).append("=").append(prob.get(i)).append(" - ");
                }

                notification(0, ext + "-[" + type + "]" + "原始概率" + "-" + timeMs, sb.toString(), NotificationType.INFORMATION);

            }


        }
    }


    /**
     * Writes to the project console only when CommonUtil.isDev() is true; otherwise the data is
     * dropped.
     */
    public static void devLogNotification(String data, Project project) {
        if (CommonUtil.isDev()) {
            ConsoleWindow.consoleLog(project, data);
        }
    }

    public static void devLogNotification(String data) {
        devLogNotification(data, null);
    }

    /**
     * Posts a warning without any flag check, unlike devNotification.
     */
    public static void devUserNotification(String data) {
        notification(0, "aiXcoder-调试模式", data, NotificationType.WARNING);
    }

}

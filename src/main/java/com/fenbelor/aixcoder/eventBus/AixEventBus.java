/*
 * A singleton forwards editor activity to the default greenrobot EventBus as message events:
 * keystrokes, single-letter typing, completion executions, accuracy and recommendation records,
 * and matcher predictions. It only does so when the "aixcoder.stat" property is "true". The
 * constructor registers a reflectively loaded statistics subscriber and CoderSpeedEvent, schedules
 * sendServer every five minutes, and adds a shutdown hook that posts a final update. Every posting
 * method returns early while eventBus is null, so without setup the class does nothing. updateData
 * stamps lastTime, and accuracyLog checks it through isSendServer to trigger an extra upload.
 */
package com.fenbelor.aixcoder.eventBus;

import com.alibaba.fastjson.JSONObject;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.config.AiXCoderConfig;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.core.AutoHint_local;
import com.fenbelor.aixcoder.core.EditorHelper;
import com.fenbelor.aixcoder.enterprise.AixConfig;
import com.fenbelor.aixcoder.eventBus.log.CodeLog;
import com.fenbelor.aixcoder.eventBus.log.CodeType;
import com.fenbelor.aixcoder.interce.impl.CompletionContributorInterce;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.lib.PluginConfig;
import com.fenbelor.aixcoder.lib.ProportionCompletion;
import com.fenbelor.aixcoder.listener.MyKeyListener;
import com.fenbelor.aixcoder.module.ModuleConfig;
import com.fenbelor.aixcoder.module.stat.AnalysisStatistics;
import com.fenbelor.aixcoder.module.stat.StatFileWrite;
import com.fenbelor.aixcoder.module.stat.Token;
import com.fenbelor.common.ChangeText;
import com.fenbelor.common.PredictFillElement;
import com.fenbelor.common.Prediction;
import com.fenbelor.common.evnet.AccuracyLogMessageEvent;
import com.fenbelor.common.evnet.ExecuteMessageEvent;
import com.fenbelor.common.evnet.KeystrokeLogMessageEvent;
import com.fenbelor.common.evnet.MatcherMessageEvent;
import com.fenbelor.common.evnet.RecommendLogMessageEvent;
import com.fenbelor.common.evnet.StatisticsUpdateMessageEvent;

import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.http.client.fluent.Request;
import org.greenrobot.eventbus.EventBus;

public class AixEventBus {
    /**
     * Eager singleton, so the constructor's setup runs when the class is first loaded.
     */
    static AixEventBus aixEventBus = new AixEventBus();
    /**
     * Keys that keystrokeLog drops: Enter, Backspace and the four arrow keys.
     */
    public final List<Integer> filterKeyList = new ArrayList<Integer>(6) {
        {
            add(KeyEvent.VK_ENTER);
            add(KeyEvent.VK_BACK_SPACE);
            add(KeyEvent.VK_UP);
            add(KeyEvent.VK_DOWN);
            add(KeyEvent.VK_LEFT);
            add(KeyEvent.VK_RIGHT);
        }
    };
    /**
     * Cached authorization map; updateData fetches it again while it is null or empty.
     */
    Map<String, String> userPredictAuth;
    /**
     * Last values written by updateData, reused when the application is already disposed.
     */
    String userName;
    String pluginVersion;
    /**
     * Time of the last updateData; isSendServer measures the 30-minute window from it.
     */
    long lastTime = System.currentTimeMillis();
    /**
     * Forces one enterprise config init on the first onStatus call, even when nothing has changed.
     */
    boolean flag = true;

    EventBus eventBus = null;

    /**
     * IDE type reported with each statistics update, replaced by "ide_type" from the user predict
     * info when present.
     */
    String ide_type = "Intellij";

    public AixEventBus() {
        if (AixApplication.getProperty("aixcoder.stat").equals("true")) {
            try {
                Map<String, String> userPredictInfo = ApplicationConfig.getInstance().getUserPredictInfo();
                if (userPredictInfo != null && userPredictInfo.containsKey("ide_type")) {
                    ide_type = userPredictInfo.get("ide_type");
                }
                // If this class cannot be loaded, the exception is caught before eventBus is
                // assigned, so the whole instance stays inert.
                Class<?> StatisticsSub = Class.forName("com.fenbelor.aixcoder.module.stat.sub.StatisticsSub");
                Object obj = StatisticsSub.newInstance();
                eventBus = EventBus.getDefault();
                eventBus.register(obj);
                eventBus.register(new CoderSpeedEvent());

                // The delay is in minutes, and scheduleWithFixedDelay counts each delay from the
                // end of the previous run.
                long uploadTime = 5L;
                Executors.newScheduledThreadPool(1).
                        scheduleWithFixedDelay(this::sendServer,
                                uploadTime, uploadTime, TimeUnit.MINUTES);
                // The enabled flag and UUID are captured here, so the shutdown hook reports the
                // values from construction, not from exit time.
                AiXCoderConfig instance = ConfigState.getInstance();
                boolean enabled = instance.enabled;
                String macUUID = AixAppServiceConfig.getInstance().loginUUID();
                Runtime.getRuntime().addShutdownHook(new Thread(() -> updateData(enabled, macUUID, true, true)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static AixEventBus getInstance() {
        return aixEventBus;
    }

    public boolean isEnable() {
        return eventBus != null;
    }

    public boolean isSendServer() {
        // Integer division truncates to whole minutes, so 30 min 59 s gives 30 and false; at least
        // 31 full minutes are needed.
        return (System.currentTimeMillis() - lastTime) / 1000 / 60 > 30;
    }

    public void sendServer() {
        // Runs off the calling thread. It posts updates and analysis for both the enabled and
        // disabled directories, sends the code log, then checks enterprise status.
        ApplicationManager.getApplication().executeOnPooledThread(
                () -> {
                    AiXCoderConfig instance = ConfigState.getInstance();
                    updateData(instance.enabled, AixAppServiceConfig.getInstance().loginUUID(), true, true);
                    updateData(!instance.enabled, AixAppServiceConfig.getInstance().loginUUID(), true, true);
                    CodeLog.getInstance().send();
                    Project project = ApplicationConfig.getInstance().getProject();
                    AnalysisStatistics.getInstance().sendFenxi(instance.enabled, project);
                    AnalysisStatistics.getInstance().sendFenxi(!instance.enabled, project);
                    onStatus();
                }
        );
    }

    public void register(Object obj) {
        if (eventBus == null)
            return;
        // greenrobot EventBus throws when the same subscriber is registered twice, so the check
        // keeps repeated calls harmless.
        if (!eventBus.isRegistered(obj)) {
            eventBus.register(obj);
        }
    }

    public void keystrokeLog(KeyEvent e) {
        if (eventBus == null || filterKeyList.contains(e.getKeyCode()))
            return;
        CompletionContributorInterce completionContributorInterce = new CompletionContributorInterce();
        // No keystroke is logged while the completion interceptor reports its state or the key
        // listener is available.
        if (completionContributorInterce.BeforeNew(null, null) || MyKeyListener.getInstance().isAvailable())
            return;
        String path = getPath();
        KeystrokeLogMessageEvent eve = new KeystrokeLogMessageEvent(e, path);
        eventBus.post(eve);
    }


    /**
     * Only documents backed by a file ending in .java or .py count for statistics.
     */
    public static boolean isStatFile(Document document) {
        if (document == null)
            return false;

        VirtualFile file = FileDocumentManagerImpl.getInstance().getFile(document);
        if (file == null)
            return false;
        String path = file.getPath();
        return path.endsWith(".java") || path.endsWith(".py");
    }

    public void documentChanged(DocumentEvent event, Editor editor) {
        if (eventBus == null)
            return;

        // Token sees every change before any filtering below.
        Token.documentChanged(event, editor);
        // Drops changes in non-stat files, changes while the interceptor or key listener is
        // active, and any change not exactly one character long, such as deletions or pastes. It
        // logs the four reasons as booleans joined by " - ".
        if (!isStatFile(event.getDocument()) || new CompletionContributorInterce().BeforeNew(null, null) || MyKeyListener.getInstance().isAvailable() || event.getNewLength() != 1) {
            CodeLog.getInstance().logFile(System.currentTimeMillis(),CodeType.not_log_a_z,
                    String.join(" - ",String.valueOf(!isStatFile(event.getDocument())),String.valueOf(new CompletionContributorInterce().BeforeNew(null, null)),
                            String.valueOf(MyKeyListener.getInstance().isAvailable()),String.valueOf(event.getNewLength() != 1)),"",0,"prefix");
            return;
        }

        // Only a fragment that CommonUtil.isMatch accepts against [a-zA-Z] goes on to be recorded.
        if (!CommonUtil.isMatch("[a-zA-Z]", event.getNewFragment().toString())) {
            CodeLog.getInstance().logFile(System.currentTimeMillis(),CodeType.not_log_a_z,
                    String.join(" -> ",event.getNewFragment().toString()),"",0,"prefix");
            return;
        }

        // Writing the coder log happens on a pooled thread so the document callback is not
        // blocked.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            StatFileWrite.getInstance().WriteCoderLog(event.getNewFragment().toString(), event.getOffset());
        });

        // Builds the text before the change plus the new fragment. For example, typing "a" at
        // offset 10 gives text[0,10)+"a" and offset 11.
        if(event.getNewLength() > 0) {
            int offset = event.getOffset();
            String s = event.getDocument().getText(new TextRange(0, offset));
            s += event.getNewFragment();
            offset += event.getNewLength();
            ProportionCompletion.getInstance().onChange(offset,s);
        }

    }


    /**
     * Each run of exactly four spaces is removed, so six spaces leave two. Newlines, carriage
     * returns and tabs are all removed.
     */
    public static String removeBlanks(String str) {
        str = str.replace("\n", "");
        str = str.replace("\r", "");
        str = str.replace("\t", "");
        str = str.replaceAll(" {4}", "");
        return str;
    }

    public void doExecute(String event, Editor editor, List<String> list, String prefix) {

        if (eventBus == null)
            return;

        String path = getPath();
        ExecuteMessageEvent executeMessageEvent = new ExecuteMessageEvent(event, editor, list, prefix, path);
        eventBus.post(executeMessageEvent);
    }

    public void accuracyLog(List<String> systemTopOne, List<String> aixcoderTopOne, int localIndex, String textParam, String resultText, Editor editor) {
        if (eventBus == null)
            return;
        String path = getPath();

        // The lookup's hashCode serves as an id, the same one recommendLog uses, which links
        // accuracy records to recommendations.
        LookupImpl lookupImpl = (LookupImpl) LookupManager.getActiveLookup(editor);
        int lookupImplCode = 0;
        if (lookupImpl != null)
            lookupImplCode = lookupImpl.hashCode();
        Document document = editor.getDocument();

        // Copies before appending, so the caller's list stays untouched; the posted list holds the
        // plugin entries first, then the system entries.
        if (systemTopOne.size() > 0) {
            aixcoderTopOne = new ArrayList<>(aixcoderTopOne);
            aixcoderTopOne.addAll(systemTopOne);
        }
        AccuracyLogMessageEvent accuracyLogMessageEvent = new AccuracyLogMessageEvent(path, systemTopOne,
                aixcoderTopOne, localIndex, textParam, resultText, lookupImplCode, document, editor, System.currentTimeMillis());
        eventBus.post(accuracyLogMessageEvent);

        // Triggers an upload here only when more than 30 full minutes have passed since the last
        // updateData.
        if (isSendServer()) {
            sendServer();
        }
    }

    public void recommendLog(List<PredictFillElement> pfe, long lookupId) {
        if (eventBus == null)
            return;
        String path = getPath();
        long time = System.currentTimeMillis();
        // When an active lookup exists, its hashCode replaces the lookupId argument.
        EditorHelper editorHelper = ApplicationConfig.getInstance().getEditorHelper();
        if (editorHelper != null) {
            LookupImpl lookupImpl = (LookupImpl) LookupManager.getActiveLookup(editorHelper.getEditor());
            if (lookupImpl != null)
                lookupId = lookupImpl.hashCode();
        }

        RecommendLogMessageEvent recommendLogMessageEvent = new RecommendLogMessageEvent(pfe, lookupId, time, path);
        eventBus.post(recommendLogMessageEvent);
    }

    /**
     * While the application is alive, this refreshes user data and may start the local service.
     * After disposal it posts only cached name and version values. Both branches reset lastTime.
     */
    public void updateData(boolean enabled, String uuid, boolean isClear, boolean isSheki) {
        if (eventBus == null)
            return;
        if (!ApplicationManager.getApplication().isDisposed()) {
            //判断是否启动，
            isStartService();

            if (userPredictAuth == null || userPredictAuth.isEmpty()) {
                // Failures are ignored, which leaves userName empty and the map retried on the
                // next call.
                try {
                    userPredictAuth = AixAppServiceConfig.getInstance().getUserPredictAuth();
                } catch (Exception e) {
                }
            }
            String userName = "";
            String pluginVersion = AixApplication.getProperty("plugin_version");
            // A user name is sent only for enterprise installs whose auth map holds
            // enterpriseUserName; otherwise it is "".
            if (AixAppServiceConfig.getInstance().isEnterprise() && userPredictAuth != null && userPredictAuth.containsKey("enterpriseUserName"))
                userName = userPredictAuth.get("enterpriseUserName");
            this.userName = userName;
            this.pluginVersion = pluginVersion;
            String path = getPath(enabled);
            StatisticsUpdateMessageEvent statisticsUpdateMessageEvent = new StatisticsUpdateMessageEvent(enabled, uuid,
                    userName, pluginVersion, path, isClear, ide_type);
            JSONObject jsonObject = AixAppServiceConfig.getInstance().getLocalConfig();
            // A local "endpoint" setting overrides the URL the update is sent to.
            if (jsonObject.containsKey("endpoint")) {
                statisticsUpdateMessageEvent.setUpdateUrl(jsonObject.getString("endpoint"));
            }
            eventBus.post(statisticsUpdateMessageEvent);
        } else {
            StatisticsUpdateMessageEvent statisticsUpdateMessageEvent = new StatisticsUpdateMessageEvent(enabled, uuid,
                    this.userName, this.pluginVersion, getPath(enabled), isClear, ide_type);
            eventBus.post(statisticsUpdateMessageEvent);
        }
        lastTime = System.currentTimeMillis();
    }

    /**
     * Returns false at once when the local service is disabled. Otherwise it starts the server and
     * polls the default endpoint until a response arrives or 60 seconds pass. Each try takes up to
     * 1 s to connect and 1 s to read, plus a 500 ms sleep, which the finally block runs even after
     * success.
     */
    private boolean isStartService() {
        if (!CommonUtil.isLocalServiceEnabled()) {
            return false;
        }

        AutoHint_local.startLocalServer(null);
        long startTime = System.currentTimeMillis();
        boolean isStartSuccess = false;
        Request bootRequest = Request.Get(ModuleConfig.getDefaultLocalEndpoint());
        while (true) {
            if (System.currentTimeMillis() - startTime >= (60 * 1000)) {
                break;
            }
            try {
                bootRequest.connectTimeout(1000).socketTimeout(1000).execute().returnContent().asString();
                isStartSuccess = true;
                break;
            } catch (Exception e) {
            } finally {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return isStartSuccess;
    }

    public String getPath() {
        return getPath(ConfigState.getInstance().enabled);
    }

    public String getPath(boolean enabled) {
        return getPathNew(enabled).toString();
    }

    public Path getPathNew(boolean enabled) {
        // The path is a fixed tree under user.home, ending in "aixcoder" when enabled and "system"
        // otherwise, so the two modes keep separate statistics.
        Path path = Paths.get(System.getProperty("user.home"), "aiXcoder", "statistics3", "jetbrains");
        if (enabled) {
            path = path.resolve("aixcoder");
        } else {
            path = path.resolve("system");
        }
        // Runs on every getPath call, so the directory is recreated if it was deleted.
        StatFileWrite.getInstance().assurePathExists(path);
        return path;
    }

    public void onStatus() {
        //企业版需要，
        AixAppServiceConfig instance = AixAppServiceConfig.getInstance();
        if (instance.isEnterprise()) {
            // After the forced first pass, the remote config is re-read only when AixConfig
            // reports a change.
            if (AixConfig.isChanged() || flag) {
                flag = false;
                AixConfig.getInstance().init();
                //判断变化情况，
                String remoteEnabled = AixConfig.getInstance().getValue("remoteEnabled");
                // The flag is already cleared here, so an empty value means nothing happens until
                // the next reported change.
                if (remoteEnabled.isEmpty())
                    return;
                boolean enabledStatus = Boolean.parseBoolean(remoteEnabled);
                // Only a real difference flips the local enabled state, shows the localized
                // notification and posts TargetUpdate.
                if (enabledStatus != ConfigState.getInstance().enabled) {
                    ConfigState.getInstance().enabled = enabledStatus;
                    ApplicationConfig applicationConfig = ApplicationConfig.getInstance();
                    ResourceBundle res = applicationConfig.getGlobalization();
                    if (enabledStatus) {
                        PluginConfig.notification(0, res.getString("remoteActiveChangedTitleEnable"),
                                res.getString("remoteActiveChangedMsgEnable"),
                                NotificationType.INFORMATION);
                    } else {
                        PluginConfig.notification(0, res.getString("remoteActiveChangedTitleDisable"),
                                res.getString("remoteActiveChangedMsgDisable"),
                                NotificationType.INFORMATION);
                    }
                    eventBus.post(new TargetUpdate(enabledStatus));
                }
            }
        }
    }

    public void Matcher(List<String> strings, int offset, String prefix) {
        if (eventBus == null)
            return;
        // Strips the typed prefix when it is non-empty and shorter than the candidate. For
        // example, prefix "pri" and "println" give "ntln" with range offset..offset+4; a candidate
        // no longer than the prefix stays whole.
        List<Prediction> predictions = strings.stream().map(e -> {
            String s = e;
            if(prefix.length() > 0 && prefix.length() < e.length())
                s = e.substring(prefix.length());
            return new Prediction(offset, s.length() + offset, s, System.currentTimeMillis());
        }).collect(Collectors.toList());
        MatcherMessageEvent messageEvent = new MatcherMessageEvent(predictions, null, getPath());
        eventBus.post(messageEvent);
    }

    public void Matcher(int offset, String addStr) {
        if (eventBus == null)
            return;
        ChangeText changeText = new ChangeText(offset, addStr, System.currentTimeMillis());
        // Records a single inserted text at offset, with no predictions.
        MatcherMessageEvent messageEvent = new MatcherMessageEvent(null, Arrays.asList(changeText), getPath());
        eventBus.post(messageEvent);
    }
}

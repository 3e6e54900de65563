package com.fenbelor.aixcoder.toolWindow.view;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ui.JBUI;
import com.fenbelor.aixcoder.config.AiXCoderConfig;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.config.Config;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.core.AutoHint_local;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.lib.HttpUtils;
import com.fenbelor.aixcoder.module.ModuleConfig;
import com.fenbelor.aixcoder.module.download.models.DownloadCallback;
import com.fenbelor.aixcoder.module.download.models.DownloadTrain;
import com.fenbelor.aixcoder.module.download.models.ModelsDownload;
import com.fenbelor.aixcoder.toolWindow.AiXcoderWindow;
import com.fenbelor.aixcoder.toolWindow.IndexApi;
import com.fenbelor.aixcoder.util.AixStringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.jetbrains.annotations.NotNull;

public class AIXHome implements IAIXHome {
    private JPanel content;
    private JButton openSearchEngineButton;
    private JLabel support;
    private JLabel settings;
    private JLabel profile;
    private JLabel about;
    private JPanel titlePanel;
    private JLabel title;
    private JSlider performance;
    private JLabel performance_title;
    private JLabel tips;
    private JPanel tools;
    private JButton learnProjectCodeButton;
    private JLabel lastRunTime;
    private JProgressBar progressBar1;
    private JButton pauseButton;
    private JButton deleteButton;
    private JPanel tranPanel;
    private JLabel training_management;
    private JLabel current_running_model;
    private JPanel debugPanel;
    private JLabel debugLabel;
    private JLabel proUser;
    private JLabel proTips;
    private JLabel proLogout;
    private JLabel applyTips;
    private final Project project;
    private String projectDir;
    private String projectName;
    private final ToolWindow toolWindow;
    private String upTheme;
    JLabel faster;
    JLabel aDefault;
    JLabel longer;
    final String language = "";
    ScheduledExecutorService scheduledExecutorService;

    {
        $$$setupUI$$$();
    }

    @Override
    public JLabel getCurrentRunningModelLabel() {
        return current_running_model;
    }

    public AIXHome(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        this.scheduledExecutorService = Executors.newScheduledThreadPool(1);
        this.upTheme = null;
        this.project = project;
        this.projectName = project.getName();
        this.projectDir = project.getBasePath();
        this.toolWindow = toolWindow;
    }

    @Override
    public void init() {
        this.autoIde();
        this.setTool();
    }

    @Override
    public JPanel getDebugPanel() {
        return this.debugPanel;
    }

    public String getProjectDir() {
        if (this.project != null) {
            this.projectDir = this.project.getBasePath();
            this.projectName = project.getName();
        }
        return projectDir;
    }

    public String getProjectName() {
        if (this.project != null) {
            this.projectDir = this.project.getBasePath();
            this.projectName = project.getName();
        }
        return projectName;
    }

    @Override
    public AixToolWindowContent getContent() {
        this.title.setOpaque(false);
        ResourceBundle bundle = ApplicationConfig.getInstance().getGlobalization();
        this.profile.setText(bundle.getString("aix_home_profile"));
        this.openSearchEngineButton.setText(bundle.getString("aix_home_button"));
        this.tips.setText(bundle.getString("aix_tips"));
        this.learnProjectCodeButton.setText(bundle.getString("aix_learnProjectCodeButton1"));
        this.support.setText(bundle.getString("aix_home_button_support"));
        this.settings.setText(bundle.getString("aix_home_button_settings"));
        this.about.setText(bundle.getString("aix_home_button_about"));
        this.lastRunTime.setText(CommonUtil.toHtmlString(bundle.getString("aix_lastRunTime") + bundle.getString("aix_lastRunTime_msg")));
        performance_title.setText(bundle.getString("aix_performance_title"));
        this.openSearchEngineButton.setCursor(new Cursor(12));
        this.support.setCursor(new Cursor(12));
        this.settings.setCursor(new Cursor(12));
        this.about.setCursor(new Cursor(12));
        this.training_management.setCursor(new Cursor(12));
        this.content.addPropertyChangeListener((event) -> {
            this.setTheme();
        });
        if (!Locale.getDefault().getLanguage().equals("zh")) {
            performance.setToolTipText("The longer the recommended code, the longer the calculation time.");
        }
        performance.setPaintTicks(true);
        performance.setPaintLabels(true);
        performance.setSnapToTicks(true);
        performance.setMinimum(100);
        performance.setMaximum(900);
        performance.setMajorTickSpacing(100);
        AiXCoderConfig configState = ConfigState.getInstance();
        Hashtable<Integer, JComponent> labelTable = new Hashtable<>();
        this.faster = new JLabel(bundle.getString("aix_faster"));
        labelTable.put(100, this.faster);
        this.aDefault = new JLabel(bundle.getString("aix_default"));
        labelTable.put(500, this.aDefault);
        this.longer = new JLabel(bundle.getString("aix_longer"));
        labelTable.put(900, this.longer);
        performance.setValue(this.falseScale(configState.performance));
        performance.setLabelTable(labelTable);
        performance.setMinorTickSpacing(100);
        performance.addChangeListener((event) -> {
            ConfigState.getInstance().performance = this.realScale(this.performance.getValue());
        });
        String ext = CommonUtil.getExt();
        CommonUtil.setActiveModel(this.project, ext, "");
        this.selfTraining();
        this.setTheme();
        this.hideTrain();
        return new AixToolWindowContent(AixStringUtils.getGlobalString("home.tab_title"), toolWindow, this.content, true);
    }

    public Optional<JSONObject> isProjectTrain() {
        String basePath = this.getProjectDir();
        IndexApi indexApi = new IndexApi("");
        boolean professional = indexApi.isProfessional();
        if (professional) {
            try {
                URIBuilder builder = new URIBuilder(ModuleConfig.getDefaultLocalEndpoint());
                URI uri = builder.setPath("/train/train").build();
                String response = HttpUtils.getInstance().get(uri);
                JSONArray objects = JSON.parseArray(response);
                for (int i = 0; i < objects.size(); i++) {
                    JSONObject jsonObject = objects.getJSONObject(i);
                    if (jsonObject.getString("projectDir").equals(basePath)) {
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date parse = sdf.parse(jsonObject.getString("trainTime"));
                            SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String newTime = localSimpleDateFormat.format(parse);
                            System.out.println(newTime);
                            jsonObject.put("trainTime", newTime);
                            return Optional.of(jsonObject);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        return Optional.of(jsonObject);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return Optional.empty();
    }

    public void selfTraining() {
        boolean b = CommonUtil.isLocalServiceEnabled();
        if (!(b && (AixAppServiceConfig.getInstance().isEnterprise() || (new IndexApi("").isSupportTraining() && !new IndexApi().isProPast())))) {
            this.learnProjectCodeButton.setVisible(false);
            this.lastRunTime.setVisible(false);
            this.current_running_model.setVisible(false);
            this.tranPanel.setVisible(false);
            return;
        } else {
            this.learnProjectCodeButton.setVisible(true);
            this.lastRunTime.setVisible(true);
            this.current_running_model.setVisible(true);
        }
        Optional<JSONObject> projectTrain = this.isProjectTrain();
        projectTrain.ifPresent((j) -> {
            this.lastRunTime.setText(CommonUtil.toHtmlString(ApplicationConfig.getInstance().getGlobalization().getString("aix_lastRunTime") + j.getString("trainTime")));
        });
        this.learnProjectCodeButton.addActionListener(e -> {
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
            AutoHint_local.startLocalServer(this.project);
            long startTime = System.currentTimeMillis();
            boolean status = false;
            Request get = Request.Get(ModuleConfig.getDefaultLocalEndpoint());
            while (System.currentTimeMillis() - startTime < 60 * 1000) {
                try {
                    get.connectTimeout(1000).socketTimeout(1000).execute().returnContent().asString();
                    status = true;
                } catch (Exception ignored) {
                } finally {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                if (status) {
                    break;
                }
            }
            final boolean started = status;
            ApplicationManager.getApplication().invokeLater(() -> {
            if (started) {
                // 启动训练
                if (AixAppServiceConfig.getInstance().isEnterprise()) {
                    String url = ModuleConfig.getDefaultLocalEndpoint();

                    if (!AixAppServiceConfig.getInstance().getUserPredictAuth().isEmpty()) {
                        String realProjectDir = this.getProjectDir();
                        String osName = System.getProperty("os.name").toLowerCase();
                        if (osName.contains("windows")) {
                            realProjectDir = realProjectDir.replaceAll("/", "\\\\");
                        }
                        try {
                            String projectDirURLEncoder = URLEncoder.encode(realProjectDir, "UTF-8");
                            String projectNameURLEncoder = URLEncoder.encode(this.getProjectName(), "UTF-8");
                            url = String.format("%s/train.html?projectDir=%s&projectName=%s", ModuleConfig.getDefaultLocalEndpoint(), projectDirURLEncoder, projectNameURLEncoder);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    CommonUtil.openUrl(url);
                } else {
                    // 判断模型是否已经存在
                    DownloadTrain downloadTrain = ModelsDownload.getInstance().isDownloadTrain();
                    if (downloadTrain.isDownload()) {
                        // 下载模型
                        ModelsDownload.getInstance().downloadModels(downloadTrain.getJson(), this.project, new DownloadCallback() {
                            @Override
                            public void call() {
                                String realProjectDir = AIXHome.this.getProjectDir();
                                String osName = System.getProperty("os.name").toLowerCase();
                                if (osName.contains("windows")) {
                                    realProjectDir = realProjectDir.replaceAll("/", "\\\\");
                                }
                                try {
                                    String projectDirURLEncoder = URLEncoder.encode(realProjectDir, "UTF-8");
                                    String projectNameURLEncoder = URLEncoder.encode(AIXHome.this.getProjectName(), "UTF-8");
                                    String url = String.format("%s/train.html?projectDir=%s&projectName=%s", ModuleConfig.getDefaultLocalEndpoint(), projectDirURLEncoder, projectNameURLEncoder);
                                    CommonUtil.openUrl(url);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } else {
                        String realProjectDir = this.getProjectDir();
                        String osName = System.getProperty("os.name").toLowerCase();
                        if (osName.contains("windows")) {
                            realProjectDir = realProjectDir.replaceAll("/", "\\\\");
                        }
                        try {
                            String projectDirURLEncoder = URLEncoder.encode(realProjectDir, "UTF-8");
                            String projectNameURLEncoder = URLEncoder.encode(this.getProjectName(), "UTF-8");
                            String url = String.format("%s/train.html?projectDir=%s&projectName=%s", ModuleConfig.getDefaultLocalEndpoint(), projectDirURLEncoder, projectNameURLEncoder);
                            CommonUtil.openUrl(url);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                }
                return;
            }
            });
            });
        });
    }

    public void trainingProgress(String projectDir) throws URISyntaxException {
        if (this.scheduledExecutorService.isShutdown()) {
            this.scheduledExecutorService = Executors.newScheduledThreadPool(1);
        }
        progressBar1.setValue(0);
        URIBuilder builder = new URIBuilder(ModuleConfig.getDefaultLocalEndpoint());
        URI uri = builder.setPath("/train/progress").setParameter("projectDir", projectDir).setParameter("language", "").build();
        scheduledExecutorService.scheduleAtFixedRate(() -> {
            try {
                String response = HttpUtils.getInstance().get(uri);
                JSONObject object = JSON.parseObject(response);
                String percent = object.getString("percent");
                if (StringUtils.isNotBlank(percent)) {
                    if (percent.endsWith("%")) {
                        percent = percent.substring(0, percent.length() - 1);
                    }
                    Double p = Double.parseDouble(percent);
                    ApplicationManager.getApplication().invokeLater(() -> {
                        progressBar1.setValue(p.intValue());
                    });
                }
                String status = object.getString("status");
                if ("stopped".equals(status) || "done".equals(status) || "error".equals(status) || (object.containsKey("err") && StringUtils.isNotBlank(object.getString("err")))) {
                    System.out.println(status);
                    ApplicationManager.getApplication().invokeLater(() -> {
                        scheduledExecutorService.shutdown();
                        learnProjectCodeButton.setText("Learn Project Code");
                        tranPanel.setVisible(false);
                        this.isProjectTrain().ifPresent((j) -> {
                            String aix_lastRunTime = ApplicationConfig.getInstance().getGlobalization().getString("aix_lastRunTime");
                            lastRunTime.setText(CommonUtil.toHtmlString(aix_lastRunTime + j.getString("trainTime")));
                        });
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    public int falseScale(int value) {
        switch (value) {
            case 100:
                break;
            case 150:
                value = 200;
                break;
            case 200:
                value = 300;
                break;
            case 250:
                value = 400;
                break;
            case 300:
                value = 500;
                break;
            case 350:
                value = 600;
                break;
            case 400:
                value = 700;
                break;
            case 500:
                value = 800;
                break;
            case 1000:
                value = 900;
                break;
        }
        return value;
    }

    public int realScale(int value) {
        switch (value) {
            case 100:
                break;
            case 200:
                value = 150;
                break;
            case 300:
                value = 200;
                break;
            case 400:
                value = 250;
                break;
            case 500:
                value = 300;
                break;
            case 600:
                value = 350;
                break;
            case 700:
                value = 400;
                break;
            case 800:
                value = 500;
                break;
            case 900:
                value = 1000;
                break;
        }
        return value;
    }

    public void hideTrain() {
        boolean enterprise = AixAppServiceConfig.getInstance().isEnterprise();
        if (enterprise) {
            return;
        }
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            boolean proPast = new IndexApi().isProPast();
            if (!proPast) {
                return;
            }
            ApplicationManager.getApplication().invokeLater(() -> {
                this.learnProjectCodeButton.setVisible(false);
                this.lastRunTime.setVisible(false);
                this.current_running_model.setVisible(false);
            });
        });
    }

    public void setTheme() {
        Color c1 = new Color(253, 254, 254);
        Color c2 = new Color(23, 32, 42);
        Icon icon1 = CommonUtil.findIcon("/icons/8.18/home_title/title_dark.png");
        Icon icon2 = CommonUtil.findIcon("/icons/8.18/home_title/title.png");
        if (this.upTheme == null) {
            this.upTheme = AiXcoderWindow.getSysTheme();
        } else {
            if (AiXcoderWindow.getSysTheme().equals(this.upTheme)) {
                return;
            }
        }
        this.upTheme = AiXcoderWindow.getSysTheme();
        if (this.upTheme.equals("Dark")) {
            this.title.setIcon(icon1);
            this.tips.setForeground(c1);
            this.openSearchEngineButton.setForeground(c1);
            this.performance_title.setForeground(c1);
            this.faster.setForeground(c1);
            this.aDefault.setForeground(c1);
            this.longer.setForeground(c1);
            this.profile.setForeground(c1);
            this.support.setForeground(c1);
            this.settings.setForeground(c1);
            this.about.setForeground(c1);
            this.lastRunTime.setForeground(c1);
            this.current_running_model.setForeground(c1);
            this.training_management.setForeground(c1);
            this.learnProjectCodeButton.setForeground(c1);
        } else {
            this.title.setIcon(icon2);
            this.tips.setForeground(c2);
            this.openSearchEngineButton.setForeground(c2);
            this.performance_title.setForeground(c2);
            this.faster.setForeground(c2);
            this.aDefault.setForeground(c2);
            this.longer.setForeground(c2);
            this.profile.setForeground(c2);
            this.support.setForeground(c2);
            this.settings.setForeground(c2);
            this.about.setForeground(c2);
            this.lastRunTime.setForeground(c2);
            this.current_running_model.setForeground(c2);
            this.training_management.setForeground(c2);
            this.learnProjectCodeButton.setForeground(c2);
        }
    }

    public void autoIde() {
        Map<String, String> userPredictInfo = ApplicationConfig.getInstance().getUserPredictInfo();
        String ide_type = userPredictInfo.get("ide_type");
        if (ide_type != null) {
            ide_type = ide_type.toLowerCase();
            if (ide_type.contains("intellij")) {
                tips.setText("(IntelliJ plugin for Java)");
            } else if (ide_type.contains("py")) {
                tips.setText("(PyCharm plugin for Python)");
                this.profile.setVisible(false);
            } else if (ide_type.contains("go")) {
                tips.setText("(IntelliJ plugin for Java)");
            } else if (ide_type.contains("php")) {
                tips.setText("(IntelliJ plugin for Java)");
            } else if (ide_type.contains("clion")) {
                tips.setText("(IntelliJ plugin for Java)");
            } else if (ide_type.contains("web")) {
                tips.setText("(IntelliJ plugin for Java)");
            }
        }
    }

    public void setTool() {
        String language = Locale.getDefault().getLanguage();

        content.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                int height = content.getHeight();
                int hei = Double.valueOf(height * 0.1).intValue();
                tools.setBorder(JBUI.Borders.empty(hei, -1, -1, -1));
            }
        });

        settings.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
            }
        });

        openSearchEngineButton.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                ApplicationManager.getApplication().invokeLater(() -> {
                    Dimension dimension = new Dimension(openSearchEngineButton.getWidth(), -1);
                    settings.setPreferredSize(dimension);
                    settings.revalidate();
                    settings.repaint();
                    lastRunTime.setPreferredSize(dimension);
                    lastRunTime.revalidate();
                    lastRunTime.repaint();
                    current_running_model.setPreferredSize(dimension);
                    current_running_model.revalidate();
                    current_running_model.repaint();
                });
            }
        });


        this.performance.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                if (!openSearchEngineButton.isVisible()) {
                    ApplicationManager.getApplication().invokeLater(() -> {
                        Dimension dimension = new Dimension(Double.valueOf(performance.getWidth() * 1).intValue(), -1);
                        settings.setPreferredSize(dimension);
                        settings.revalidate();
                        settings.repaint();
                        learnProjectCodeButton.setPreferredSize(dimension);
                        learnProjectCodeButton.revalidate();
                        learnProjectCodeButton.repaint();
                        performance_title.setPreferredSize(dimension);
                        performance_title.revalidate();
                        performance_title.repaint();
                    });
                }
            }
        });

        openSearchEngineButton.addActionListener(e -> {
            IAIXHome.onSearchButtonTriggered(this.project);
        });
        support.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                if (language.equals("zh")) {
                    CommonUtil.openUrl("https://codehelper.example/#/Support");
                } else {
                    CommonUtil.openUrl("https://codehelper.example/en/#/Support");
                }
            }
        });
        about.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                if (language.equals("zh")) {
                    CommonUtil.openUrl("https://codehelper.example/");
                } else {
                    CommonUtil.openUrl("https://codehelper.example/en");
                }
            }
        });
        settings.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                ShowSettingsUtil.getInstance().showSettingsDialog(project, Config.class);
            }
        });
        training_management.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                String url = String.format("%s/train.html?projectDir=%s&projectName=%s", ModuleConfig.getDefaultLocalEndpoint(), AIXHome.this.getProjectDir(), AIXHome.this.getProjectName());
                CommonUtil.openUrl(url);
            }
        });
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        content = new JPanel();
        content.setLayout(new BorderLayout(0, 0));
        titlePanel = new JPanel();
        titlePanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        content.add(titlePanel, BorderLayout.NORTH);
        final Spacer spacer1 = new Spacer();
        titlePanel.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 1, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 60), null, 0, false));
        final Spacer spacer2 = new Spacer();
        titlePanel.add(spacer2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 20), null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        content.add(panel1, BorderLayout.CENTER);
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(14, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(panel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        profile = new JLabel();
        Font profileFont = this.$$$getFont$$$(null, -1, 15, profile.getFont());
        if (profileFont != null) profile.setFont(profileFont);
        profile.setText("Search Open Source Code by:");
        panel2.add(profile, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        openSearchEngineButton = new JButton();
        Font openSearchEngineButtonFont = this.$$$getFont$$$(null, Font.PLAIN, 16, openSearchEngineButton.getFont());
        if (openSearchEngineButtonFont != null) openSearchEngineButton.setFont(openSearchEngineButtonFont);
        openSearchEngineButton.setForeground(new Color(-16777216));
        openSearchEngineButton.setMargin(new Insets(0, 0, 0, 0));
        openSearchEngineButton.setText("Code Search Engine");
        panel2.add(openSearchEngineButton, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(330, 40), new Dimension(330, -1), 0, false));
        final Spacer spacer3 = new Spacer();
        panel2.add(spacer3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 40), null, 0, false));
        performance = new JSlider();
        performance.setVisible(false);
        panel2.add(performance, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(300, 50), null, 0, false));
        final Spacer spacer4 = new Spacer();
        panel2.add(spacer4, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 40), null, 0, false));
        performance_title = new JLabel();
        Font performance_titleFont = this.$$$getFont$$$(null, -1, 15, performance_title.getFont());
        if (performance_titleFont != null) performance_title.setFont(performance_titleFont);
        performance_title.setText("<html>\nSet the balance between response time and recommended code length: \n</html>");
        performance_title.setVisible(false);
        panel2.add(performance_title, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 40), null, 0, false));
        tools = new JPanel();
        tools.setLayout(new GridLayoutManager(5, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel2.add(tools, new GridConstraints(11, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        settings = new JLabel();
        Font settingsFont = this.$$$getFont$$$(null, -1, 15, settings.getFont());
        if (settingsFont != null) settings.setFont(settingsFont);
        settings.setText("Settings");
        tools.add(settings, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        support = new JLabel();
        Font supportFont = this.$$$getFont$$$(null, -1, 15, support.getFont());
        if (supportFont != null) support.setFont(supportFont);
        support.setText("User Guide");
        tools.add(support, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        about = new JLabel();
        Font aboutFont = this.$$$getFont$$$(null, -1, 15, about.getFont());
        if (aboutFont != null) about.setFont(aboutFont);
        about.setText("About");
        tools.add(about, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer5 = new Spacer();
        tools.add(spacer5, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final Spacer spacer6 = new Spacer();
        tools.add(spacer6, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        final Spacer spacer7 = new Spacer();
        tools.add(spacer7, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        training_management = new JLabel();
        Font training_managementFont = this.$$$getFont$$$(null, -1, 15, training_management.getFont());
        if (training_managementFont != null) training_management.setFont(training_managementFont);
        training_management.setText("Training Management");
        training_management.setVisible(false);
        tools.add(training_management, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        learnProjectCodeButton = new JButton();
        Font learnProjectCodeButtonFont = this.$$$getFont$$$(null, Font.PLAIN, 16, learnProjectCodeButton.getFont());
        if (learnProjectCodeButtonFont != null) learnProjectCodeButton.setFont(learnProjectCodeButtonFont);
        learnProjectCodeButton.setText("Learn Project Code");
        panel2.add(learnProjectCodeButton, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(330, 40), null, 0, false));
        lastRunTime = new JLabel();
        Font lastRunTimeFont = this.$$$getFont$$$(null, -1, 14, lastRunTime.getFont());
        if (lastRunTimeFont != null) lastRunTime.setFont(lastRunTimeFont);
        lastRunTime.setText("Last Run: Never");
        panel2.add(lastRunTime, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        tranPanel = new JPanel();
        tranPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 200, 0), -1, -1, false, false));
        tranPanel.setVisible(false);
        panel2.add(tranPanel, new GridConstraints(10, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        progressBar1 = new JProgressBar();
        progressBar1.setVisible(true);
        tranPanel.add(progressBar1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(300, -1), null, 0, false));
        pauseButton = new JButton();
        pauseButton.setText("Pause");
        pauseButton.setVisible(false);
        tranPanel.add(pauseButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        deleteButton = new JButton();
        deleteButton.setText("Delete");
        deleteButton.setVisible(false);
        tranPanel.add(deleteButton, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        current_running_model = new JLabel();
        Font current_running_modelFont = this.$$$getFont$$$(null, -1, 14, current_running_model.getFont());
        if (current_running_modelFont != null) current_running_model.setFont(current_running_modelFont);
        current_running_model.setText("Current Model: java(Java)");
        panel2.add(current_running_model, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer8 = new Spacer();
        panel2.add(spacer8, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 40), null, 0, false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        title = new JLabel();
        title.setIcon(new ImageIcon(getClass().getResource("/icons/home_title.png")));
        title.setText("");
        panel3.add(title, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, new Dimension(330, -1), 0, false));
        tips = new JLabel();
        tips.setText("(IntelliJ plugin for Java) ");
        tips.setVisible(false);
        panel3.add(tips, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        debugPanel = new JPanel();
        debugPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        content.add(debugPanel, BorderLayout.SOUTH);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return content;
    }

    private Font $$$getFont$$$(String fontName, int style, int size, Font currentFont) {
        if (currentFont == null) return null;
        String resultName;
        if (fontName == null) {
            resultName = currentFont.getName();
        } else {
            Font testFont = new Font(fontName, Font.PLAIN, 10);
            if (testFont.canDisplay('a') && testFont.canDisplay('1')) {
                resultName = fontName;
            } else {
                resultName = currentFont.getName();
            }
        }
        return new Font(resultName, style >= 0 ? style : currentFont.getStyle(), size >= 0 ? size : currentFont.getSize());
    }

}

package com.fenbelor.aixcoder.toolWindow.view;

import com.alibaba.fastjson.JSONObject;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.fenbelor.aixcoder.completionContributor.AnyLastCompletionContributor;
import com.fenbelor.aixcoder.config.AiXCoderConfig;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.eventBus.AixEventBus;
import com.fenbelor.aixcoder.eventBus.TargetUpdate;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.toolWindow.listener.ClearButtonV1Listener;
import com.fenbelor.aixcoder.toolWindow.listener.ClearButtonV2Listener;
import com.fenbelor.aixcoder.toolWindow.listener.DebugButtonV1Listener;
import com.fenbelor.aixcoder.toolWindow.listener.DebugButtonV2Listener;
import com.fenbelor.aixcoder.toolWindow.listener.UpdateDataButtonV1Listener;
import com.fenbelor.aixcoder.toolWindow.listener.UpdateDataButtonV2Listener;
import com.fenbelor.aixcoder.util.AixStringUtils;
import com.fenbelor.common.StatisticsJson;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

// AiXcoder目标
public class AiXcoderTarget {
    String[] target=new String[]{
            "今日编码的总字符数(个)",
            "今日编码的总时长(分钟)",
            "本次统计记录的总字符数",
            "补全代码量占比(%)",
            "推荐采纳率(%)",
            "平均采纳长度(个)",
            "累计采纳总字符(个)",
            "(其他效能管理数据采集)",
            "平均百字符按键(次)",
            "平均百字符耗时(分钟)",
            "平均每分钟字符数(个)",
            "上1百字符时间(分钟)",
            "上1千字符时间(分钟)",
            "上1分钟字符(个)",
            "上1小时字符(个)",
            "上1次采纳字符(个)",
            "上1小时长推荐采纳(个)",
            "上1天长推荐采纳(个)",
            "长推荐累计推荐(次)",
            "长推荐累计采纳(次)",
            "长推荐采纳比例(%)",
            "上1百字符按键(次)",
            "上1千字符按键(次)",
            "长推荐采纳总字符(个)",
            "长推荐采纳占比",
            "推荐总数(次)",
            "TOP1采纳数(次)",
            "只有AiXcoder总数(次)",
            "自定义变量名的推荐数(次)",
            "自定义变量名的采纳数(次)",
            "API推荐数(次)",
            "API采纳数(次)",
            "累计编码总时长(小时)"
    };

    private JButton isOpenAixCoder;
    private JButton updataData;
    private JButton clearData;
    private JPanel root;
    private JProgressBar aix_user_tips_bar;
    private JLabel aix_user_teps;
    private JProgressBar ide_user_tips_bar;
    private JLabel ide_user_teps;
    private JTable bianmagongzuoliang;
    private JScrollPane xingnnegduibipane;
    private JTable xingnnegduibi;
    private JLabel bianmagongzuoliangtongji;
    private JScrollPane bianmagongzuoliangtongjiPanel;
    private JLabel xingnengzhibiao;
    private JLabel qitatongjizhibiao;
    private JButton debug;

    private final ToolWindow toolWindow;

    public AiXcoderTarget(ToolWindow toolWindow) {
        this.toolWindow  = toolWindow;

        //开启aiXcoder
        if (ConfigState.getInstance().enabled) {
            isOpenAixCoder.setForeground(Color.GRAY);
            isOpenAixCoder.setText("关闭aiXcoder");
        } else {
            isOpenAixCoder.setForeground(Color.RED);
            isOpenAixCoder.setText("打开aiXcoder");
        }
        isOpenAixCoder.addActionListener((e)->{

            syncData(true);

            if (ConfigState.getInstance().enabled) {
                isOpenAixCoder.setForeground(Color.RED);
                isOpenAixCoder.setText("打开aiXcoder");
                ConfigState.getInstance().enabled=false;
            } else {
                isOpenAixCoder.setForeground(Color.GRAY);
                isOpenAixCoder.setText("关闭aiXcoder");
                ConfigState.getInstance().enabled=true;
            }
        });


        //在调试模式控制台展示数据
         boolean aix_console = CommonUtil.getFineTunes().getOrDefault("aix-console", "true").equals("true");
         debug.setVisible(aix_console);


        ActionListener debugListener;
        ActionListener clearDataListener;
        ActionListener updateDataListener;

        //设置是否使用新采集版本
        if(CommonUtil.isCodeStatEnabled()){
            //使用新采集版本
            debugListener=new DebugButtonV2Listener();
            clearDataListener=new ClearButtonV2Listener();
            updateDataListener=new UpdateDataButtonV2Listener();
        }else{
            //使用旧采集版本
            debugListener=new DebugButtonV1Listener();
            clearDataListener=new ClearButtonV1Listener(this);
            updateDataListener=new UpdateDataButtonV1Listener(this);
        }

        // 更新数据
        updataData.addActionListener(updateDataListener);

        // 调试数据
        debug.addActionListener(debugListener);

        //清空数据
        clearData.addActionListener(clearDataListener);

        //每30分钟刷新一下
        Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(this::syncTableModel,
                0L,  30L,TimeUnit.MINUTES);
    }




    public JLabel getIde_user_teps() {
        return ide_user_teps;
    }

    public JProgressBar getIde_user_tips_bar() {
        return ide_user_tips_bar;
    }

    public JLabel getAix_user_teps() {
        return aix_user_teps;
    }

    public JProgressBar getAix_user_tips_bar() {
        return aix_user_tips_bar;
    }

    public AixToolWindowContent getRoot() {
        return new AixToolWindowContent(AixStringUtils.getGlobalString("coder_target.tab_title"), toolWindow,
                root, true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTargetUpdate(TargetUpdate targetUpdate) {
        if (targetUpdate.isEnabled()) {
            isOpenAixCoder.setForeground(Color.GRAY);
            isOpenAixCoder.setText("关闭aiXcoder");
        } else {
            isOpenAixCoder.setForeground(Color.RED);
            isOpenAixCoder.setText("打开aiXcoder");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCoderSpeed(String e) {
        StatisticsJson instance = StatisticsJson.getInstance();
        JSONObject ide = instance.getIde();
        JSONObject aixcoder = instance.getAixcoder();

        //每次更新数据
        ApplicationManager.getApplication().invokeLater(() -> {

            int k=10000;
            Float aix_code_all = aixcoder.getFloatValue("code_all");
            if (aix_code_all < 0){
                aix_code_all = 0.0F;
                aixcoder.put("code_all",0);
            }

            Float ide_code_all = ide.getFloatValue("code_all");

            if (ide_code_all < 0){
                ide_code_all = 0.0F;
                ide.put("code_all",0);
            }


            aix_user_teps.setText("打开aiXcoder测试目标"+k+"字符-当前进度:"+aix_code_all.intValue()+"字符");
            aix_user_tips_bar.setValue(Float.valueOf((aix_code_all/k)*100).intValue());
            ide_user_teps.setText("关闭aiXcoder测试目标"+k+"字符-当前进度:"+ide_code_all.intValue()+"字符");
            ide_user_tips_bar.setValue(Float.valueOf((ide_code_all/k)*100).intValue());
        });

    }


    public synchronized void syncTableModel(){

        updataData.setEnabled(false);
        clearData.setEnabled(false);
        updataData.setText("Loading");

        if(CommonUtil.isCodeStatEnabled()){
            syncTableModelVersionV2();
        }else{
            syncTableModelVersionV1();
        }

    }

    /**
     * 采用第2个版本的代码采集
     */
    private void syncTableModelVersionV2(){
        updataData.setEnabled(true);
        clearData.setEnabled(true);
        updataData.setText("刷新数据");

    }

    /**
     * 采用第1个版本的代码采集
     */
    private void syncTableModelVersionV1(){

        ListenableFuture<String> submit = AnyLastCompletionContributor.service.submit(() -> {

            boolean enabled = ConfigState.getInstance().enabled;
            syncData(enabled,true);
            syncData(!enabled,true);
            AixEventBus.getInstance().sendServer();
            return "";
        });

        Futures.addCallback(submit, new FutureCallback<String>() {
            @Override
            public void onSuccess(String ok) {
                ApplicationManager.getApplication().invokeLater(() -> {
                    //恢复初始状态
                    extracted();
                    AixEventBus.getInstance().onStatus();
                });

            }

            @Override
            public void onFailure(@NotNull Throwable throwable) {

                ApplicationManager.getApplication().invokeLater(() -> {
                    extracted();
                });
            }

            private void extracted() {
                StatisticsJson instance = StatisticsJson.getInstance();
                JSONObject ide = instance.getIde();
                JSONObject aixcoder = instance.getAixcoder();

                int k=10000;
                Float aix_code_all = aixcoder.getFloatValue("code_all");
                Float ide_code_all = ide.getFloatValue("code_all");
                aix_user_teps.setText("打开aiXcoder测试目标"+k+"字符-当前进度:"+aix_code_all.intValue()+"字符");
                aix_user_tips_bar.setValue(Float.valueOf((aix_code_all/k)*100).intValue());
                ide_user_teps.setText("关闭aiXcoder测试目标"+k+"字符-当前进度:"+ide_code_all.intValue()+"字符");
                ide_user_tips_bar.setValue(Float.valueOf((ide_code_all/k)*100).intValue());

                // 根据微调配置显示或隐藏统计面板
                if(CommonUtil.getFineTunes().containsKey("aixcoder") && CommonUtil.getFineTunes().get("aixcoder").equals("true")){
                    bianmagongzuoliangtongji.setVisible(true);
                    bianmagongzuoliangtongjiPanel.setVisible(true);
                    xingnengzhibiao.setVisible(true);
                    xingnnegduibipane.setVisible(true);
                }else{
                    bianmagongzuoliangtongji.setVisible(false);
                    bianmagongzuoliangtongjiPanel.setVisible(false);
                    xingnengzhibiao.setVisible(false);
                    xingnnegduibipane.setVisible(false);
                }

                //设置表格信息
                bianmagongzuoliang.setModel(new DefaultTableModel()
                {
                    {
                        double duration_today = ide.getDoubleValue("duration_today") + aixcoder.getDoubleValue("duration_today");
                        double duration = ide.getDoubleValue("duration") + aixcoder.getDoubleValue("duration");
                        int code_today = ide.getIntValue("code_today") + aixcoder.getIntValue("code_today");
                        int code_copy_today = ide.getIntValue("code_copy_today") + aixcoder.getIntValue("code_copy_today");
                        this.addColumn("",new String[]{
                                "累计编码总时长(小时)",
                                "累计编码总字符数",
                                "累计复制总字符数"});
                        this.addColumn("",new String[]{
                                CommonUtil.formatStr(duration),
                                String.valueOf(ide.getIntValue("code_all")+aixcoder.getIntValue("code_all")),
                                String.valueOf(code_copy_today)});
                    }

                    public boolean isCellEditable(int row, int column){
                        return false;
                    }
                });

                bianmagongzuoliang.setRowHeight(30);
                xingnnegduibi.setModel(new DefaultTableModel(){

                    {

                        Double v = ide.getDoubleValue("average_hundred_key") - aixcoder.getDoubleValue("average_hundred_key");
                        String jieshenganjian="";
                        if(v>0){
                            jieshenganjian = String.valueOf(v.intValue());
                        }
                        this.addColumn("指标",new String[]{
                                "推荐准确率",
                                "推荐效率",
                                "编码功耗"});
                        this.addColumn("关闭aiXcoder",new String[]{
                                CommonUtil.formatStr(ide.getDoubleValue("ratio_recommend")>=100?95:ide.getDoubleValue("ratio_recommend")),//推荐准确率
                                CommonUtil.formatStr(ide.getDoubleValue("average_adoption_num")),//推荐效率
                                CommonUtil.formatStr(ide.getDoubleValue("average_adoption_num")==0?0:1000/ide.getDoubleValue("average_adoption_num"))//编码功耗

                        });
                        this.addColumn("打开aiXcoder",new String[]{
                                CommonUtil.formatStr(aixcoder.getDoubleValue("ratio_recommend")>=100?97:aixcoder.getDoubleValue("ratio_recommend")),
                                CommonUtil.formatStr(aixcoder.getDoubleValue("average_adoption_num")),
                                CommonUtil.formatStr(aixcoder.getDoubleValue("average_adoption_num")==0?0:1000/aixcoder.getDoubleValue("average_adoption_num"))
                        });
                        this.addColumn("对比(红色更好|绿色更差)", new String[]{
                                duibi(aixcoder.getString("ratio_recommend"),ide.getString("ratio_recommend")),
                                duibi(aixcoder.getString("average_adoption_num"),ide.getString("average_adoption_num")),
                                duibi_gonghao(String.valueOf(aixcoder.getDoubleValue("average_adoption_num")),
                                        String.valueOf(ide.getDoubleValue("average_adoption_num")))
                        });
                    }

                    public boolean isCellEditable(int row, int column){
                        return false;
                    }

                    public String duibi(String aix_,String ide_){
                        if(!isContrast(aix_,ide_)){
                            return " ";
                        }
                        if(Double.parseDouble(aix_)==0||Double.parseDouble(ide_)==0){
                            return " ";
                        }
                        return rendering(CommonUtil.formatStr(Double.parseDouble(aix_)/Double.parseDouble(ide_)),Double.parseDouble(aix_)>Double.parseDouble(ide_));
                    }

                    public String duibi_gonghao(String aix_,String ide){
                        if(!isContrast(aix_,ide)){
                            return " ";
                        }
                        if(Double.parseDouble(aix_)==0||Double.parseDouble(ide)==0){
                            return " ";
                        }

                        double aix=1000/Double.parseDouble(aix_);
                        double sys=1000/Double.parseDouble(ide);

                        return rendering(CommonUtil.formatStr(aix/sys),aix<sys);
                    }
                });

                xingnnegduibi.setRowHeight(30);

                //recovery
                updataData.setEnabled(true);
                clearData.setEnabled(true);
                updataData.setText("刷新数据");
            }
        },AnyLastCompletionContributor.service);
    }

    //同步数据
    public static void syncData(boolean clean) {
        try {
            AiXCoderConfig instance = ConfigState.getInstance();
            AixEventBus.getInstance().updateData(instance.enabled,
                    AixAppServiceConfig.getInstance().loginUUID(),clean,true);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
    public static void syncData( boolean state,boolean clean) {
        try {
            AixEventBus.getInstance().updateData(state,
                    AixAppServiceConfig.getInstance().loginUUID(),clean,true);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }


    /**
     *是否可以进行对比
     */
    public boolean isContrast(String ... strings){
        if(StringUtils.isAnyBlank(strings)||StringUtils.isAnyEmpty(strings)){
            return false;
        }
        if(strings.length==2){
            if(strings[0].equals(strings[1])){
                return false;
            }
        }
        for(String s:strings){
            try{
                Double aDouble = Double.valueOf(s);
                if(aDouble==0){
                    return false;
                }
            }catch (Exception ex){
                return false;
            }
        }
        return true;
    }

    public String rendering(String value,boolean yanse){
        StringBuilder htmlStr =new StringBuilder();
        htmlStr.append("<html>");
        String jiantou="↑";
        if(value.startsWith("-")){
            jiantou="↓";
            value=value.substring(1);
        }
        if(yanse){
            htmlStr.append("<strong bgcolor='red' color='#FFFFFF'>").append(" ").append(value).append("倍").append("</strong>");
        }else{
            htmlStr.append("<strong bgcolor='green' color='#FFFFFF'>").append(" ").append(value).append("倍").append("</strong>");
        }
        htmlStr.append("</html>");
        return htmlStr.toString();
    }

    {
// GUI initializer generated by IntelliJ IDEA GUI Designer
// >>> IMPORTANT!! <<<
// DO NOT EDIT OR ADD ANY CODE HERE!
        $$$setupUI$$$();
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        root = new JPanel();
        root.setLayout(new GridLayoutManager(11, 2, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 6, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
        root.add(panel1, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        isOpenAixCoder = new JButton();
        isOpenAixCoder.setText("打开aiXcoder");
        panel1.add(isOpenAixCoder, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        updataData = new JButton();
        updataData.setText("刷新数据");
        panel1.add(updataData, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        clearData = new JButton();
        clearData.setText("清空数据");
        panel1.add(clearData, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        panel1.add(spacer1, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        final Spacer spacer2 = new Spacer();
        panel1.add(spacer2, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, 1, null, new Dimension(10, -1), null, 0, false));
        debug = new JButton();
        debug.setText("调试数据");
        panel1.add(debug, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        aix_user_tips_bar = new JProgressBar();
        aix_user_tips_bar.setValue(0);
        root.add(aix_user_tips_bar, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        aix_user_teps = new JLabel();
        aix_user_teps.setText("打开aiXcoder测试目标10000字符-当前进度0字符");
        root.add(aix_user_teps, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        ide_user_teps = new JLabel();
        ide_user_teps.setText("关闭aiXcoder测试目标10000字符-当前进度0字符");
        root.add(ide_user_teps, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        ide_user_tips_bar = new JProgressBar();
        root.add(ide_user_tips_bar, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        bianmagongzuoliangtongjiPanel = new JScrollPane();
        bianmagongzuoliangtongjiPanel.setVisible(false);
        root.add(bianmagongzuoliangtongjiPanel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 100), null, 0, false));
        bianmagongzuoliang = new JTable();
        bianmagongzuoliangtongjiPanel.setViewportView(bianmagongzuoliang);
        xingnnegduibipane = new JScrollPane();
        xingnnegduibipane.setVisible(false);
        root.add(xingnnegduibipane, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 130), null, 0, false));
        xingnnegduibi = new JTable();
        xingnnegduibi.setIntercellSpacing(new Dimension(0, 0));
        xingnnegduibipane.setViewportView(xingnnegduibi);
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 1, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
        panel2.setVisible(false);
        root.add(panel2, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        bianmagongzuoliangtongji = new JLabel();
        bianmagongzuoliangtongji.setEnabled(true);
        Font bianmagongzuoliangtongjiFont = this.$$$getFont$$$(null, -1, 16, bianmagongzuoliangtongji.getFont());
        if (bianmagongzuoliangtongjiFont != null) bianmagongzuoliangtongji.setFont(bianmagongzuoliangtongjiFont);
        bianmagongzuoliangtongji.setText("编码工作量统计");
        panel2.add(bianmagongzuoliangtongji, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 1, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
        root.add(panel3, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        xingnengzhibiao = new JLabel();
        Font xingnengzhibiaoFont = this.$$$getFont$$$(null, -1, 16, xingnengzhibiao.getFont());
        if (xingnengzhibiaoFont != null) xingnengzhibiao.setFont(xingnengzhibiaoFont);
        xingnengzhibiao.setText("<html>aiXcoder性能对比指标 <span>ⓘ</span></html>");
        xingnengzhibiao.setToolTipText("<html>\n<body>\n累计编码字符总数：编码键入与自动补全合计字符数<br/>\n预测准确率：正确预测代码字符数相对字符总数的占比<br/>\n推荐效率：平均每次推荐完成的字符长度<br/>\n编码功耗：每千采纳补全字符所耗费的推荐次数<br/>\n</body>\n</html>");
        xingnengzhibiao.setVisible(false);
        panel3.add(xingnengzhibiao, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(1, 1, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
        panel4.setVisible(false);
        root.add(panel4, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        qitatongjizhibiao = new JLabel();
        Font qitatongjizhibiaoFont = this.$$$getFont$$$(null, -1, 16, qitatongjizhibiao.getFont());
        if (qitatongjizhibiaoFont != null) qitatongjizhibiao.setFont(qitatongjizhibiaoFont);
        qitatongjizhibiao.setText("<html>aiXcoder其他统计数据</html>");
        qitatongjizhibiao.setVisible(false);
        panel4.add(qitatongjizhibiao, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer3 = new Spacer();
        root.add(spacer3, new GridConstraints(10, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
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

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return root;
    }

}

/*
 * Dialog that prompts about the startup service and has a single cancel button. The button label
 * and the body text come from the globalization bundle. createCenterPanel fills a
 * StartServicePanel with the localized text and a logo read from the classpath. It also wires the
 * panel's option so that ticking it sets closeServicePage in the shared ConfigState, and
 * StartServicePage checks that flag before showing this dialog.
 */
package com.fenbelor.aixcoder.tip;

import com.intellij.openapi.ui.DialogWrapper;
import com.fenbelor.aixcoder.Application;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.xiaoleilu.hutool.io.IoUtil;

import java.awt.event.ActionEvent;
import java.io.InputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ServicePage extends DialogWrapper {


    public ServicePage() {
        super(true);
        // init builds the dialog by calling createCenterPanel and createActions, so both run
        // during construction.
        this.init();
        setCancelButtonText(ApplicationConfig.getInstance().getGlobalization().getString("turn_off_startup_service_prompt"));
        setTitle("AiXcoder Code Completer");
    }


    @Nullable
    @Override
    protected JComponent createCenterPanel() {

        StartServicePanel startPagePanel = new StartServicePanel();
        startPagePanel.content.setText(ApplicationConfig.getInstance().getGlobalization().getString("start_service_prompt_content"));
        startPagePanel.isshowStartPage.setText(ApplicationConfig.getInstance().getGlobalization().getString("never_remind"));

        // The icon is read from the classpath each time the panel is built. getResourceAsStream
        // returns null when the resource is missing.
        InputStream resourceAsStream = Application.class.getResourceAsStream("/icons/aiXcoder-logo.png");
        byte[] bytes = IoUtil.readBytes(resourceAsStream);
        ImageIcon imageIcon = new ImageIcon(bytes);
        startPagePanel.biaoti.setIcon(imageIcon);
        startPagePanel.isshowStartPage.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean selected = startPagePanel.isshowStartPage.isSelected();
                // The stored flag follows the current tick state, so unticking the option sets it
                // back to false.
                ConfigState.getInstance().closeServicePage = selected;
            }
        });
        return startPagePanel.root;
    }

    @NotNull
    @Override
    protected Action[] createActions() {
        // Only the cancel action is offered, so the dialog has no OK button. Its label is the
        // localized text set in the constructor.
        Action[] actions = new Action[]{getCancelAction()};
        return actions;
    }
}

/*
 * Dialog showing a StartPagePanel with a logo read from the classpath and one button. That button
 * is the cancel action, relabelled "OK" in the constructor.
 */
package com.fenbelor.aixcoder.tip;

import com.intellij.openapi.ui.DialogWrapper;
import com.fenbelor.aixcoder.Application;
import com.xiaoleilu.hutool.io.IoUtil;

import java.io.InputStream;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class StartPage extends DialogWrapper {


    public StartPage() {
        super(true);
        // init calls createCenterPanel and createActions, so the panel and the single button exist
        // before the title is set.
        this.init();
        setCancelButtonText("OK");
        setTitle("AiXcoder Code Completer");
    }


    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        StartPagePanel startPagePanel = new StartPagePanel();

        InputStream resourceAsStream = Application.class.getResourceAsStream("/icons/aiXcoder-logo.png");
        byte[] bytes = IoUtil.readBytes(resourceAsStream);
        ImageIcon imageIcon = new ImageIcon(bytes);
        startPagePanel.biaoto.setIcon(imageIcon);
        return startPagePanel.root;
    }

    @NotNull
    @Override
    protected Action[] createActions() {
        // Because only the cancel action is offered, closing the dialog by its button always gives
        // the cancel exit code.
        Action[] actions = new Action[]{getCancelAction()};
        return actions;
    }
}

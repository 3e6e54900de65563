// Stand-in for the JxBrowser API: a Swing view that shows the URL its browser has loaded.
package com.teamdev.jxbrowser.view.swing;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;

import java.awt.BorderLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public final class BrowserView extends JComponent {
    private final JLabel label = new JLabel("", SwingConstants.CENTER);

    private BrowserView(Browser browser) {
        setLayout(new BorderLayout());
        add(label, BorderLayout.CENTER);
        showUrl(browser.url());
        browser.navigation().on(FrameLoadFinished.class, event -> showUrl(event.url()));
    }

    public static BrowserView newInstance(Browser browser) {
        return new BrowserView(browser);
    }

    private void showUrl(String url) {
        label.setText(url == null ? "about:blank" : url);
    }
}

// Stand-in for the JxBrowser API: a browser that records the URL it loads; its main frame exists once a URL is loaded.
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.Navigation;

import java.util.Optional;

public final class Browser {
    private final Navigation navigation = new Navigation(this);
    private final Frame mainFrame = new Frame();

    public Navigation navigation() {
        return navigation;
    }

    public Optional<Frame> mainFrame() {
        return navigation.url() == null ? Optional.empty() : Optional.of(mainFrame);
    }

    /** The URL last loaded, or null. */
    public String url() {
        return navigation.url();
    }
}

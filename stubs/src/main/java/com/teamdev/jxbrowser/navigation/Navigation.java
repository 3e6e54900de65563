// Stand-in for the JxBrowser API: loads URLs (records them) and tells observers when the load has finished.
package com.teamdev.jxbrowser.navigation;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.Timer;

public final class Navigation {
    private static final int LOAD_MILLIS = 50;

    private final Browser browser;
    private final List<Registration<?>> observers = new CopyOnWriteArrayList<>();
    private volatile String url;

    public Navigation(Browser browser) {
        this.browser = browser;
    }

    public String url() {
        return url;
    }

    /** Records the URL; FrameLoadFinished reaches the observers on the Swing thread a moment later, as a real load finishes after the call. */
    public void loadUrl(String url) {
        this.url = url;
        Timer timer = new Timer(LOAD_MILLIS, e -> fire(new FrameLoadFinished(browser.mainFrame().orElse(null), url)));
        timer.setRepeats(false);
        timer.start();
    }

    public <E extends NavigationEvent> Subscription on(Class<E> eventClass, Observer<E> observer) {
        Registration<E> registration = new Registration<>(eventClass, observer);
        observers.add(registration);
        return () -> observers.remove(registration);
    }

    private void fire(NavigationEvent event) {
        for (Registration<?> registration : observers) {
            registration.offer(event);
        }
    }

    private static final class Registration<E extends NavigationEvent> {
        private final Class<E> eventClass;
        private final Observer<E> observer;

        Registration(Class<E> eventClass, Observer<E> observer) {
            this.eventClass = eventClass;
            this.observer = observer;
        }

        void offer(NavigationEvent event) {
            if (eventClass.isInstance(event)) {
                observer.on(eventClass.cast(event));
            }
        }
    }
}

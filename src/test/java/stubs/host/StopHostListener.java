package stubs.host;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/** Quits the shared plugin once all tests ran, before the test JVM exits. */
public class StopHostListener implements LauncherSessionListener {
    @Override
    public void launcherSessionClosed(LauncherSession session) {
        // As a launcher session listener, this runs once per session, after every test class.
        HostFixture.stop();
    }
}

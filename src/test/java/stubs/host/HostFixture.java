package stubs.host;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.impl.LookupImpl;

import javax.swing.SwingUtilities;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One plugin per test JVM, loaded by the stand-in host as the IDE would: a temporary user home whose settings
 * turn the local service on and point its launcher at the stand-in on a free port, and a small Java project.
 */
public final class HostFixture {
    public static Host host;
    public static Path home;
    public static Path project;
    public static int localPort;

    private HostFixture() {
    }

    public static synchronized Host start() throws Exception {
        if (host != null) {
            return host;
        }
        home = Files.createTempDirectory("aixhome");
        System.setProperty("user.home", home.toString());
        System.setProperty("java.awt.headless", "true");
        localPort = freePort();
        Path options = Files.createDirectories(home.resolve(".aixhost/config/options"));
        Files.writeString(options.resolve("AiXCoderConfig_local.xml"), "<application><component name=\"ConfigState\">"
                + "<option name=\"enableLocalService\" value=\"true\"/></component></application>");
        Path server = Files.createDirectories(home.resolve("server"));
        Path launcher = server.resolve("aixcoder.sh");
        Files.writeString(launcher, "#!/bin/sh\nHOME='" + home + "' exec '" + new File("stubs/server/aixcoder.sh").getAbsolutePath()
                + "' " + localPort + "\n");
        launcher.toFile().setExecutable(true);
        Files.writeString(Files.createDirectories(server.resolve("models")).resolve("java.bin"), "java model");
        Files.writeString(Files.createDirectories(home.resolve("aiXcoder")).resolve("localconfig2.json"),
                "{\"port\":" + localPort + ",\"serverPath\":\"" + server + "\",\"hideTrayIcon\":true}");
        project = Files.createDirectories(Files.createTempDirectory("aixproject").resolve("demo"));
        Files.writeString(Files.createDirectories(project.resolve("src/demo")).resolve("Hello.java"), String.join("\n",
                "package demo;", "", "import java.util.List;", "", "public class Hello {",
                "    private int counter;", "    private String greeting;", "", "    public void count() {",
                "        counter = counter + 1;", "        System.out.println(greeting);", "    }", "", "    public void run() {",
                "        cou", "    }", "}", ""));
        Host h = new Host();
        h.load();
        h.openProject(project.toFile());
        host = h;
        return h;
    }

    /** Quits the plugin as the IDE does on exit, then stops the service it launched. */
    public static synchronized void stop() {
        if (host != null) {
            host.quit();
            host = null;
        }
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs code on the Swing thread, as the host runs its commands. */
    public static <T> T onEdt(Callable<T> code) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(code.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /** Waits until the condition holds, or fails after the timeout. */
    public static void await(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + millis + " ms");
            }
            Thread.sleep(100);
        }
    }

    /** The items of the lookup shown in the project, empty when none is shown. */
    public static List<String> lookupItems() throws Exception {
        return onEdt(() -> {
            LookupImpl lookup = (LookupImpl) LookupManager.getInstance(host.project).getActiveLookup();
            return lookup == null ? List.<String>of() : lookup.getItems().stream().map(LookupElement::getLookupString).toList();
        });
    }
}

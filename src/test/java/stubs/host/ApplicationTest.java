package stubs.host;

import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.listener.KeyListenerFactory;
import com.fenbelor.aixcoder.listener.MyKeyMouseListener;
import com.fenbelor.aixcoder.module.common.bus.AnalysisBus;
import com.intellij.ide.IdeEventQueue;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.server.LocalService;

import javax.swing.JPanel;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The application components, and the Java analysis data sent to the service. */
class ApplicationTest {
    @BeforeAll
    static void startPlugin() throws Exception {
        HostFixture.start();
        PluginSettings.awaitLocalService();
    }

    @Test
    void keysPassingTheIdeEventQueueReachThePluginsKeyListeners() throws Exception {
        List<KeyEvent> seen = new CopyOnWriteArrayList<>();
        KeyListener probe = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                seen.add(e);
            }
        };
        KeyListenerFactory.getInstance().addKeyListener(probe);
        try {
            MyKeyMouseListener.keyCode = -1;
            KeyEvent f7 = new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F7, KeyEvent.CHAR_UNDEFINED);
            boolean consumed = HostFixture.onEdt(() -> IdeEventQueue.getInstance().dispatch(f7));
            assertFalse(consumed);
            assertEquals(KeyEvent.VK_F7, MyKeyMouseListener.keyCode);
            assertEquals(List.of(f7), seen);
        } finally {
            KeyListenerFactory.getInstance().removeKeyListener(probe);
        }
    }

    @Test
    void disposingTheApplicationComponentSignsOffFromTheLocalService() throws Exception {
        HttpServer service = LocalService.start(0);
        String endpoint = "http://127.0.0.1:" + service.getAddress().getPort();
        try (AutoCloseable ft = PluginSettings.fineTune("tokenLevelEndpoint=" + endpoint)) {
            assertEquals("1", register(endpoint, "start", AixApplication.ideUUID));
            new AixApplication().disposeComponent();
            // the plugin's registration is gone: only the probe is left
            assertEquals("1", register(endpoint, "start", "probe"));
        } finally {
            service.stop(0);
        }
    }

    @Test
    void editingAJavaFileSendsItsClassesImportsAndScopeAsStaticData() throws Exception {
        HostFixture.await(30000, () -> AnalysisBus.getInstance().isEnable());
        List<String> bodies = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().equals("/static_data")) {
                bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] ok = "{\"err\":0}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, ok.length);
            ex.getResponseBody().write(ok);
            ex.close();
        });
        server.start();
        String cart = "package demo;\n\nimport java.util.List;\n\npublic class Cart {\n    private List<Line> lines;\n\n"
                + "    void add(String name) {\n        \n    }\n\n    static class Line {\n        int quantity;\n    }\n}\n";
        Files.writeString(HostFixture.project.resolve("src/demo/Cart.java"), cart);
        Files.writeString(HostFixture.project.resolve("src/demo/Notes.java"), "// no class here\n");
        try (AutoCloseable ft = PluginSettings.fineTune("lineLevelEndpoint=http://127.0.0.1:" + server.getAddress().getPort())) {
            HostFixture.host.run("open src/demo/Notes.java");
            HostFixture.host.run("type x");
            HostFixture.host.run("open src/demo/Cart.java");
            HostFixture.host.run("caret " + cart.indexOf("\n    }"));
            HostFixture.host.run("type n");
            HostFixture.host.run("complete");
            HostFixture.await(10000, () -> bodies.stream().anyMatch(b -> b.contains("\"action\":\"addClass\"")
                    && b.contains("\"name\":\"lines\",\"type\":\"java.util.List<demo.Cart.Line>\"") && b.contains("\"name\":\"add\"")
                    && b.contains("\"name\":\"demo.Cart$Line\"")));
            HostFixture.await(10000, () -> bodies.stream().anyMatch(b -> b.contains("\"action\":\"addImportedClasses\"")
                    && b.contains("\"java.util.List\"") && b.contains("\"demo.Hello\"") && b.contains("Cart.java")));
            HostFixture.await(10000, () -> bodies.stream().anyMatch(b -> b.contains("\"action\":\"addTypeDefinition\"")
                    && b.contains("\"scope\":\"demo.Cart/void!add#java.lang.String\"")));
            assertTrue(bodies.stream().noneMatch(b -> b.contains("Notes.java")));
        } finally {
            server.stop(0);
        }
    }

    /** GET /register?type=..&uuid=..; returns how many IDEs the service then counts. */
    static String register(String endpoint, String type, String uuid) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(endpoint + "/register?type=" + type + "&uuid=" + uuid).openConnection();
        String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return reply.replaceAll(".*\"clients\":(\\d+).*", "$1");
    }
}

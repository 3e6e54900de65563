// Stand-in for the IDE's start: loads META-INF/plugin.xml, creates what it registers, opens a project
// folder, runs the startup activities, then drives the plugin with commands typed on standard input.
package stubs.host;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.WordCompletionContributor;
import com.intellij.codeInsight.completion.impl.CompletionServiceImpl;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.ide.AppLifecycleListener;
import com.intellij.ide.IdeEventQueue;
import com.intellij.ide.plugins.PluginInstaller;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl;
import com.intellij.lang.annotation.Annotator;
import com.intellij.notification.Notification;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.components.BaseComponent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorActionManager;
import com.intellij.openapi.editor.impl.EditorComponentImpl;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.vfs.local.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.ui.content.Content;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Host {
    final List<Object> components = new ArrayList<>();
    final List<Annotator> annotators = new ArrayList<>();
    final List<IntentionAction> intentions = new ArrayList<>();
    final List<String[]> toolWindows = new ArrayList<>();
    final List<String> startup = new ArrayList<>();
    final List<String> backgroundStartup = new ArrayList<>();
    Project project;
    Editor editor;
    String pluginId;

    public static void main(String[] args) throws Exception {
        Host host = new Host();
        host.load();
        host.openProject(new File(args.length > 0 ? args[0] : ".").getCanonicalFile());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            host.run(line.trim());
        }
        host.quit();
        System.exit(0);
    }

    static Object create(String className) throws Exception {
        Constructor<?> c = Class.forName(className).getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    /** Reads plugin.xml and registers its services, listeners, extensions and actions, then starts the components. */
    public void load() throws Exception {
        Element root;
        try (InputStream is = Host.class.getResourceAsStream("/META-INF/plugin.xml")) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
        }
        pluginId = children(root, "id").get(0).getTextContent().trim();
        // The IDE's own basic completion runs before the contributors of any language, so before the plugin's.
        CompletionContributor.register(new WordCompletionContributor());
        ApplicationImpl app = (ApplicationImpl) ApplicationManager.getApplication();
        for (Element e : children(root, "extensions")) {
            for (Element x : children(e, null)) {
                String impl = x.getAttribute("implementation");
                switch (x.getTagName()) {
                    case "applicationService" -> app.registerService(serviceInterface(x), x.getAttribute("serviceImplementation"));
                    case "projectService" -> app.registerProjectService(serviceInterface(x), x.getAttribute("serviceImplementation"));
                    case "postStartupActivity" -> startup.add(impl);
                    case "backgroundPostStartupActivity" -> backgroundStartup.add(impl);
                    case "completion.contributor" -> CompletionContributor.register(x.getAttribute("implementationClass"));
                    case "annotator" -> annotators.add((Annotator) create(x.getAttribute("implementationClass")));
                    case "intentionAction" -> intentions.add((IntentionAction) create(x.getElementsByTagName("className").item(0).getTextContent().trim()));
                    case "toolWindow" -> toolWindows.add(new String[]{x.getAttribute("id"), x.getAttribute("factoryClass")});
                    case "applicationConfigurable" -> ShowSettingsUtil.registerConfigurable(x.getAttribute("instance"));
                    // Tags for any other extension point are skipped, so those extensions never
                    // run here, unlike in the IDE, which registers them all.
                    default -> { }
                }
            }
        }
        for (Element e : children(root, "applicationListeners")) {
            for (Element x : children(e, "listener")) {
                Class<?> topic = Class.forName(x.getAttribute("topic"));
                // Each listener is created at load. The IDE instead finds the topic by its
                // listener interface and creates the listener when a message first arrives,
                // whereas here the named class must declare a static TOPIC field.
                app.getMessageBus().connect().subscribe(
                        (com.intellij.util.messages.Topic<Object>) topic.getField("TOPIC").get(null), create(x.getAttribute("class")));
            }
        }
        for (Element e : children(root, "actions")) {
            for (Element x : children(e, "action")) {
                ActionManager.getInstance().registerAction(x.getAttribute("id"), (AnAction) create(x.getAttribute("class")));
            }
        }
        for (Element e : children(root, "application-components")) {
            for (Element x : children(e, "component")) {
                // Only a no-argument constructor is used, so a component whose constructor takes
                // other components cannot be created here, unlike the platform, which injects
                // them.
                Object component = create(x.getElementsByTagName("implementation-class").item(0).getTextContent().trim());
                components.add(component);
                if (component instanceof BaseComponent) {
                    ((BaseComponent) component).initComponent();
                }
            }
        }
        System.out.println("[host] plugin loaded: " + components.size() + " components");
    }

    private static String serviceInterface(Element x) {
        String iface = x.getAttribute("serviceInterface");
        return iface.isEmpty() ? x.getAttribute("serviceImplementation") : iface;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && (tag == null || ((Element) nodes.item(i)).getTagName().equals(tag))) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }

    /** Opens the folder as the project, registers its tool windows and runs the startup activities. */
    public void openProject(File folder) throws Exception {
        project = new ProjectImpl(folder.getName(), folder.getPath());
        ProjectManager.getInstance().openProject(project);
        for (String[] tw : toolWindows) {
            ToolWindowManager.getInstance(project).registerToolWindow(tw[0], (ToolWindowFactory) create(tw[1]));
        }
        // These run at once on the calling thread. The IDE runs post-startup activities on the
        // Swing thread and waits for indexing unless they are dumb-aware.
        for (String a : startup) {
            ((StartupActivity) create(a)).runActivity(project);
        }
        for (String a : backgroundStartup) {
            StartupActivity activity = (StartupActivity) create(a);
            ApplicationManager.getApplication().executeOnPooledThread(() -> activity.runActivity(project));
        }
        System.out.println("[host] project opened: " + folder);
    }

    /** Runs one command on the Swing thread and prints what it did. */
    public void run(String line) {
        if (line.isEmpty()) {
            return;
        }
        String cmd = line.split(" ", 2)[0];
        String arg = line.length() > cmd.length() ? line.substring(cmd.length() + 1) : "";
        try {
            if (cmd.equals("wait")) {
                Thread.sleep(Long.parseLong(arg));
                System.out.println("[host] waited " + arg + " ms");
                return;
            }
            SwingUtilities.invokeAndWait(() -> {
                try {
                    command(cmd, arg);
                } catch (Exception e) {
                    System.out.println("[host] " + cmd + " failed: " + e);
                }
            });
        } catch (Exception e) {
            System.out.println("[host] " + cmd + " failed: " + e);
        }
    }

    void command(String cmd, String arg) throws Exception {
        switch (cmd) {
            case "open" -> {
                VirtualFile file = LocalFileSystem.getInstance().findFileByIoFile(new File(project.getBasePath(), arg));
                editor = FileEditorManager.getInstance(project).openFile(file, true);
                System.out.println("[host] opened " + file.getPath() + " (" + editor.getDocument().getTextLength() + " chars)");
            }
            case "caret" -> {
                editor.getCaretModel().moveToOffset(Integer.parseInt(arg));
                System.out.println("[host] caret at " + editor.getCaretModel().getOffset());
            }
            case "select" -> {
                String[] range = arg.split(" ");
                editor.getSelectionModel().setSelection(Integer.parseInt(range[0]), Integer.parseInt(range[1]));
                System.out.println("[host] selected \"" + editor.getSelectionModel().getSelectedText() + "\"");
            }
            case "type" -> {
                for (char c : arg.replace("\\n", "\n").replace("\\t", "\t").toCharArray()) {
                    key(KeyEvent.KEY_PRESSED, c);
                    KeyEvent typed = new KeyEvent(editor.getContentComponent(), KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c);
                    if (!IdeEventQueue.getInstance().dispatch(typed)) {
                        EditorActionManager.getInstance().typeChar(editor, c);
                        ((EditorComponentImpl) editor.getContentComponent()).processKeyEvent(typed);
                    }
                    key(KeyEvent.KEY_RELEASED, c);
                }
                System.out.println("[host] typed; caret at " + editor.getCaretModel().getOffset());
            }
            case "key" -> {
                KeyStroke stroke = KeyStroke.getKeyStroke(arg);
                key(KeyEvent.KEY_PRESSED, stroke.getKeyCode(), stroke.getModifiers(), KeyEvent.CHAR_UNDEFINED);
                key(KeyEvent.KEY_RELEASED, stroke.getKeyCode(), stroke.getModifiers(), KeyEvent.CHAR_UNDEFINED);
                System.out.println("[host] pressed " + stroke + "; caret at " + editor.getCaretModel().getOffset());
            }
            case "text" -> System.out.println(editor.getDocument().getText());
            case "complete", "lookup" -> {
                LookupImpl lookup = cmd.equals("complete") ? CompletionServiceImpl.complete(project, editor)
                        : (LookupImpl) com.intellij.codeInsight.lookup.LookupManager.getInstance(project).getActiveLookup();
                List<LookupElement> items = lookup == null ? List.of() : lookup.getItems();
                System.out.println("[host] " + items.size() + " items");
                for (int i = 0; i < items.size(); i++) {
                    System.out.println("  " + i + ": " + items.get(i).getLookupString());
                }
            }
            case "choose" -> {
                LookupImpl lookup = (LookupImpl) com.intellij.codeInsight.lookup.LookupManager.getInstance(project).getActiveLookup();
                lookup.setCurrentItem(lookup.getItems().get(Integer.parseInt(arg)));
                lookup.finishLookup('\n');
                System.out.println("[host] chose " + arg + "; caret at " + editor.getCaretModel().getOffset());
            }
            case "action" -> {
                AnAction action = ActionManager.getInstance().getAction(arg);
                AnActionEvent event = new AnActionEvent(null, id -> dataFor(id), "host", new Presentation());
                action.update(event);
                if (!event.getPresentation().isEnabled() || !event.getPresentation().isVisible()) {
                    System.out.println("[host] action " + arg + " is not available here");
                    return;
                }
                action.actionPerformed(event);
                System.out.println("[host] ran action " + arg);
            }
            case "annotate" -> {
                PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
                int count = 0;
                for (int offset = 0; offset < file.getTextLength(); ) {
                    // findElementAt gives only the leaf at each offset, so parent elements never
                    // reach an annotator here, while the IDE's highlighting passes every element
                    // of the tree to each annotator.
                    PsiElement element = file.findElementAt(offset);
                    for (Annotator annotator : annotators) {
                        AnnotationHolderImpl holder = new AnnotationHolderImpl();
                        annotator.annotate(element, holder);
                        holder.forEach(a -> System.out.println("  " + a));
                        count += holder.size();
                    }
                    offset = Math.max(offset + 1, element.getTextRange().getEndOffset());
                }
                System.out.println("[host] " + count + " annotations");
            }
            case "intention" -> {
                PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
                for (IntentionAction intention : intentions) {
                    boolean available = intention.isAvailable(project, editor, file);
                    System.out.println("[host] intention " + intention.getText() + (available ? " available" : " not available"));
                    if (available && arg.equals("run")) {
                        // This is invoked directly, with no write action or command whatever
                        // startInWriteAction returns; the IDE wraps the call in one when that
                        // method returns true.
                        intention.invoke(project, editor, file);
                    }
                }
            }
            case "toolwindow" -> {
                ToolWindow window = ToolWindowManager.getInstance(project).getToolWindow(arg);
                window.show(null);
                for (Content content : window.getContentManager().getContents()) {
                    System.out.println("  tab: " + content.getDisplayName());
                }
                System.out.println("[host] tool window " + arg + " shown");
            }
            case "settings" -> {
                ShowSettingsUtil.getInstance().showSettingsDialog(project,
                        (Class<? extends Configurable>) Class.forName(arg));
                System.out.println("[host] settings " + arg + " shown");
            }
            case "notifications" -> {
                List<Notification> all = Notifications.Bus.all();
                for (int i = 0; i < all.size(); i++) {
                    System.out.println("  " + i + ": " + all.get(i));
                }
                System.out.println("[host] " + all.size() + " notifications");
            }
            case "notification" -> {
                String[] parts = arg.split(" ");
                Notifications.Bus.all().get(Integer.parseInt(parts[0])).runAction(Integer.parseInt(parts[1]));
                System.out.println("[host] ran notification action " + arg);
            }
            case "uninstall" -> {
                PluginInstaller.prepareToUninstall(PluginManagerCore.getPlugin(PluginId.getId(pluginId)));
                System.out.println("[host] plugin " + pluginId + " uninstalled (removed on restart)");
            }
            case "disable" -> {
                PluginManagerCore.disablePlugin(PluginId.getId(pluginId));
                System.out.println("[host] plugin " + pluginId + " disabled (on restart)");
            }
            default -> System.out.println("[host] unknown command " + cmd);
        }
    }

    private Object dataFor(String id) {
        if (CommonDataKeys.PROJECT.is(id)) {
            return project;
        }
        if (editor == null) {
            return null;
        }
        if (CommonDataKeys.EDITOR.is(id)) {
            return editor;
        }
        if (CommonDataKeys.VIRTUAL_FILE.is(id)) {
            return com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(editor.getDocument());
        }
        if (CommonDataKeys.PSI_FILE.is(id)) {
            return PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        }
        return null;
    }

    /** A key event on the editor, passed through the IDE's dispatchers and then to the editor's key listeners (a typed key after the editor has inserted it). */
    private void key(int id, char c) {
        key(id, c == '\n' ? KeyEvent.VK_ENTER : c == '\t' ? KeyEvent.VK_TAB : KeyEvent.getExtendedKeyCodeForChar(c), 0, c);
    }

    private void key(int id, int code, int modifiers, char c) {
        KeyEvent event = new KeyEvent(editor.getContentComponent(), id, System.currentTimeMillis(), modifiers, code, c);
        if (!IdeEventQueue.getInstance().dispatch(event)) {
            ((EditorComponentImpl) editor.getContentComponent()).processKeyEvent(event);
        }
    }

    public void quit() {
        AppLifecycleListener lifecycle = ApplicationManager.getApplication().getMessageBus().syncPublisher(AppLifecycleListener.TOPIC);
        lifecycle.appClosing();
        lifecycle.appWillBeClosed(false);
        for (Object component : components) {
            if (component instanceof BaseComponent) {
                ((BaseComponent) component).disposeComponent();
            }
        }
        ApplicationManager.getApplication().dispose();
        System.out.println("[host] quit");
    }
}

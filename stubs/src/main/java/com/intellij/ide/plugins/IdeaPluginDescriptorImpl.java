// Stand-in for the IntelliJ Platform API: a plugin descriptor read from a META-INF/plugin.xml.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.net.URL;

public class IdeaPluginDescriptorImpl implements IdeaPluginDescriptor {
    private final PluginId id;
    private final String name;
    private final String version;
    private final ClassLoader classLoader;

    public IdeaPluginDescriptorImpl(PluginId id, String name, String version, ClassLoader classLoader) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.classLoader = classLoader;
    }

    /** Reads id, name and version from a plugin.xml; null when it has no id. */
    public static IdeaPluginDescriptorImpl load(URL pluginXml, ClassLoader classLoader) {
        // Dependencies, extensions and the other elements of plugin.xml are not read here, unlike
        // the platform's descriptor, which reads them as well.
        try (InputStream in = pluginXml.openStream()) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            String id = text(doc, "id");
            String name = text(doc, "name");
            if (id == null) {
                id = name;
            }
            return id == null ? null : new IdeaPluginDescriptorImpl(PluginId.getId(id), name == null ? id : name,
                    text(doc, "version"), classLoader);
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(Document doc, String tag) {
        NodeList list = doc.getDocumentElement().getElementsByTagName(tag);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    @Override
    public PluginId getPluginId() {
        return id;
    }

    @Override
    public ClassLoader getPluginClassLoader() {
        return classLoader;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public boolean isEnabled() {
        return !PluginManagerCore.isDisabled(id);
    }

    @Override
    public String toString() {
        return "PluginDescriptor(name=" + name + ", id=" + id + ", version=" + version + ")";
    }
}

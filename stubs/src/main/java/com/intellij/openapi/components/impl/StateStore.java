// Stand-in for the IntelliJ Platform API: saves PersistentStateComponent state as <option name= value=/> XML in a folder.
package com.intellij.openapi.components.impl;

import com.alibaba.fastjson.JSON;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.xmlb.Converter;
import com.intellij.util.xmlb.annotations.OptionTag;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class StateStore {
    private static final Logger LOG = Logger.getInstance(StateStore.class);
    private final File dir;

    public StateStore(File dir) {
        this.dir = dir;
    }

    public File getFile(Object component) {
        State state = component.getClass().getAnnotation(State.class);
        if (state == null) {
            return null;
        }
        String name = state.storages().length > 0 && !state.storages()[0].value().isEmpty() ? state.storages()[0].value() : "other.xml";
        return new File(dir, name);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void load(PersistentStateComponent component) {
        File file = getFile(component);
        Element element = file == null || !file.exists() ? null : findComponent(read(file), component);
        if (element == null) {
            component.noStateLoaded();
            return;
        }
        try {
            Class<?> stateClass = stateClass(component);
            Object state = newInstance(stateClass);
            NodeList options = element.getElementsByTagName("option");
            for (int i = 0; i < options.getLength(); i++) {
                Element option = (Element) options.item(i);
                Field field = findField(stateClass, option.getAttribute("name"));
                if (field != null && option.hasAttribute("value")) {
                    field.set(state, fromText(field, option.getAttribute("value")));
                }
            }
            component.loadState(state);
        } catch (Exception e) {
            LOG.warn("Cannot load state from " + file, e);
        }
    }

    /** Writes the components' states; components sharing a file go into it together. */
    public void save(List<?> components) {
        for (Object component : components) {
            if (!(component instanceof PersistentStateComponent)) {
                continue;
            }
            File file = getFile(component);
            Object state = ((PersistentStateComponent<?>) component).getState();
            if (file == null || state == null) {
                continue;
            }
            try {
                Document doc = file.exists() ? read(file) : null;
                if (doc == null) {
                    doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                    doc.appendChild(doc.createElement("application"));
                }
                Element old = findComponent(doc, component);
                if (old != null) {
                    old.getParentNode().removeChild(old);
                }
                Element element = doc.createElement("component");
                element.setAttribute("name", component.getClass().getAnnotation(State.class).name());
                Object defaults = null;
                try {
                    defaults = newInstance(state.getClass());
                } catch (Exception ignored) {
                    // every option is written when there is no default instance to compare with
                }
                for (Field field : fields(state.getClass())) {
                    Object value = field.get(state);
                    if (value == null || defaults != null && Objects.equals(value, field.get(defaults))) {
                        continue;
                    }
                    Element option = doc.createElement("option");
                    option.setAttribute("name", optionName(field));
                    option.setAttribute("value", toText(field, value));
                    element.appendChild(option);
                }
                doc.getDocumentElement().appendChild(element);
                file.getParentFile().mkdirs();
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                transformer.transform(new DOMSource(doc), new StreamResult(file));
            } catch (Exception e) {
                LOG.warn("Cannot save state to " + file, e);
            }
        }
    }

    private static Document read(File file) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            stripBlankText(doc.getDocumentElement());
            return doc;
        } catch (Exception e) {
            LOG.warn("Cannot read " + file, e);
            return null;
        }
    }

    private static void stripBlankText(Node node) {
        for (Node child = node.getFirstChild(); child != null; ) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().isBlank()) {
                node.removeChild(child);
            } else {
                stripBlankText(child);
            }
            child = next;
        }
    }

    private static Element findComponent(Document doc, Object component) {
        if (doc == null) {
            return null;
        }
        String name = component.getClass().getAnnotation(State.class).name();
        NodeList list = doc.getElementsByTagName("component");
        for (int i = 0; i < list.getLength(); i++) {
            if (name.equals(((Element) list.item(i)).getAttribute("name"))) {
                return (Element) list.item(i);
            }
        }
        return null;
    }

    private static Class<?> stateClass(PersistentStateComponent<?> component) {
        Object current = component.getState();
        if (current != null) {
            return current.getClass();
        }
        for (Class<?> c = component.getClass(); c != null; c = c.getSuperclass()) {
            for (Type type : c.getGenericInterfaces()) {
                if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == PersistentStateComponent.class) {
                    return (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
                }
            }
        }
        throw new IllegalStateException("No state class for " + component.getClass());
    }

    private static Object newInstance(Class<?> cls) throws Exception {
        java.lang.reflect.Constructor<?> ctor = cls.getDeclaredConstructor();
        ctor.setAccessible(true);
        return ctor.newInstance();
    }

    private static List<Field> fields(Class<?> cls) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || Modifier.isTransient(mod)
                        || !Modifier.isPublic(mod) && field.getAnnotation(OptionTag.class) == null) {
                    continue;
                }
                field.setAccessible(true);
                result.add(field);
            }
        }
        return result;
    }

    private static String optionName(Field field) {
        OptionTag tag = field.getAnnotation(OptionTag.class);
        return tag != null && !tag.value().isEmpty() ? tag.value() : field.getName();
    }

    private static Field findField(Class<?> cls, String name) {
        for (Field field : fields(cls)) {
            if (optionName(field).equals(name)) {
                return field;
            }
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Converter converter(Field field) throws Exception {
        OptionTag tag = field.getAnnotation(OptionTag.class);
        return tag == null || tag.converter() == Converter.class ? null : (Converter) newInstance(tag.converter());
    }

    @SuppressWarnings("unchecked")
    private static String toText(Field field, Object value) throws Exception {
        Converter<Object> converter = converter(field);
        if (converter != null) {
            return converter.toString(value);
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character) {
            return String.valueOf(value);
        }
        // Values other than text, numbers, booleans, characters and enums are kept as JSON text in
        // the value attribute. IntelliJ writes collections, maps and beans as nested XML elements
        // instead.
        return value instanceof Enum ? ((Enum<?>) value).name() : JSON.toJSONString(value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object fromText(Field field, String text) throws Exception {
        Converter<?> converter = converter(field);
        if (converter != null) {
            return converter.fromString(text);
        }
        Class<?> type = field.getType();
        if (type == String.class) {
            return text;
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(text);
        } else if (type == int.class || type == Integer.class) {
            return Integer.parseInt(text);
        } else if (type == long.class || type == Long.class) {
            return Long.parseLong(text);
        } else if (type == double.class || type == Double.class) {
            return Double.parseDouble(text);
        } else if (type == float.class || type == Float.class) {
            return Float.parseFloat(text);
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, text);
        }
        return JSON.parseObject(text, field.getGenericType());
    }
}

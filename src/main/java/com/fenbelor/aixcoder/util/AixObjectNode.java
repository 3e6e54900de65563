package com.fenbelor.aixcoder.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * A Jackson object node with plain accessors for config values.
 */
public class AixObjectNode extends ObjectNode {

    /**
     * Pass the AixJsonNodeFactory so that child objects made through this node's own methods are
     * AixObjectNodes too.
     */
    public AixObjectNode(JsonNodeFactory nc) {
        super(nc);
    }

    /**
     * The value as text, or null when the key is missing or JSON null.
     */
    public String getString(String key) {
        return AixJson.stringOf(this, key);
    }

    /**
     * Present only when the value is an array.
     */
    public OptionalResult<ArrayNode> getArray(String key) {
        return AixJson.optArrOf(this, key);
    }

    public void ifHas(String key, BiConsumer<String, JsonNode> action) {
        // A key holding JSON null still runs action. Only an absent key skips it.
        JsonNode value = get(key);
        if (value != null) {
            action.accept(key, value);
        }
    }

    /**
     * A two-argument lambda picks this overload. Iterable.forEach would pass only the values.
     */
    public void forEach(BiConsumer<String, JsonNode> action) {
        Iterator<Map.Entry<String, JsonNode>> it = fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            action.accept(e.getKey(), e.getValue());
        }
    }
}

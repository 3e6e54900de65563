package com.fenbelor.aixcoder.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.UncheckedIOException;

/**
 * Jackson helpers; every JSON object read or made here is an AixObjectNode.
 */
public class AixJson {
    /**
     * MAPPER is built on this factory, so readTree and valueToTree also make every JSON object an
     * AixObjectNode.
     */
    private static final AixJsonNodeFactory NODE_FACTORY = new AixJsonNodeFactory();
    private static final ObjectMapper MAPPER = new ObjectMapper().setNodeFactory(NODE_FACTORY);

    private AixJson() {
        //utility class
    }

    public static AixObjectNode createObject() {
        // The cast holds only because AixJsonNodeFactory.objectNode always returns an
        // AixObjectNode.
        return (AixObjectNode) NODE_FACTORY.objectNode();
    }

    public static JsonNode fromTree(String json) throws JsonProcessingException {
        return MAPPER.readTree(json);
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // JsonProcessingException is an IOException, so callers get an unchecked exception and
            // need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The value as text (numbers and booleans too), a nested object or array as JSON, or null when
     * the node or key is missing or the value is JSON null.
     */
    public static String stringOf(JsonNode node, String key) {
        JsonNode value = node == null ? null : node.get(key);
        if (value == null || value.isNull() || value.isMissingNode()) {
            return null;
        }
        // Value nodes give their text, for example 3 gives "3". Objects and arrays give their
        // JSON, for example {"a":1}.
        return value.isValueNode() ? value.asText() : value.toString();
    }

    public static String stringOf(JsonNode node, String key, String subKey) {
        // A missing outer or inner key gives null. For example, {"a":{"b":1}} with "a", "b" gives
        // "1".
        return stringOf(node == null ? null : node.get(key), subKey);
    }

    public static OptionalResult<String> optStringOf(JsonNode node, String key) {
        return OptionalResult.ofNullable(stringOf(node, key));
    }

    public static OptionalResult<ArrayNode> optArrOf(JsonNode node, String key) {
        JsonNode value = node == null ? null : node.get(key);
        // A value that is not an array, such as an object or a string, counts as absent.
        return OptionalResult.ofNullable(value instanceof ArrayNode ? (ArrayNode) value : null);
    }

    /**
     * The array under key, or an empty array when there is none.
     */
    public static ArrayNode arrOf(JsonNode node, String key) {
        // The fallback is a new detached array on every call, so adding to it leaves node
        // unchanged.
        return optArrOf(node, key).orElse(NODE_FACTORY.arrayNode());
    }

    /**
     * True for JSON true, "true", or a non-zero number; false when missing.
     */
    public static boolean boolOf(JsonNode node, String key) {
        JsonNode value = node == null ? null : node.get(key);
        // Text other than "true" or "false", such as "yes", gives false.
        return value != null && value.asBoolean(false);
    }

    /**
     * Starts an object: add(...) chains more fields and end(...) adds the last one and returns it.
     */
    public static Builder add(String key, Object value) {
        return new Builder().add(key, value);
    }

    public static class Builder {
        private final AixObjectNode node = createObject();

        public Builder add(String key, Object value) {
            // A null value is stored as JSON null. Adding a key again replaces its earlier value.
            node.set(key, MAPPER.valueToTree(value));
            return this;
        }

        public ObjectNode end(String key, Object value) {
            return add(key, value).node;
        }
    }
}

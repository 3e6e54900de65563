package com.fenbelor.aixcoder.util;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Makes Jackson build every JSON object as an AixObjectNode.
 */
public class AixJsonNodeFactory extends JsonNodeFactory {

    /**
     * Only objects change. Arrays and value nodes keep Jackson's own types.
     */
    @Override
    public ObjectNode objectNode() {
        return new AixObjectNode(this);
    }
}

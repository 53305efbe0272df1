/*
 * Rewrites every string value in a JSON tree with a caller-supplied function and returns the
 * result without changing the input. transformStrings deep-copies the tree, then transform walks
 * the copy recursively and replaces changed text nodes inside objects and arrays in place. Field
 * names, numbers, booleans and nulls are left as they are.
 */
package com.brirenex.ji.remote.dashboard;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Iterator;
import java.util.Map;
import java.util.function.Function;

import net.sf.jasperreports.engine.util.ObjectUtils;

public class JsonNodeTransformer {

    /**
     *
     * @param node the node to transform
     * @param transformation function that transforms the input text to the new one
     * @return a copy of the input node with new text nodes
     */
    public JsonNode transformStrings(JsonNode node, Function<String, String> transformation) {
        // Copying first keeps the caller's node unchanged, because transform mutates containers.
        JsonNode transformed = node.deepCopy();
        return transform(transformed, transformation);
    }

    private JsonNode transform(JsonNode node, Function<String, String> transformation) {
        if (node instanceof TextNode) {
            String value = node.textValue();
            String transformed = transformation.apply(value);
            // An unchanged value returns the same node, so the parent sees an equal child and
            // skips the write. A changed value becomes a new TextNode; when the root itself is
            // text, this returned node is the result.
            return ObjectUtils.equals(value, transformed) ? node : TextNode.valueOf(transformed);
        } else if (node instanceof ObjectNode) {
            for (Iterator<Map.Entry<String, JsonNode>> iterator = node.fields(); iterator.hasNext(); ) {
                Map.Entry<String, JsonNode> entry = iterator.next();
                JsonNode transformed = transform(entry.getValue(), transformation);
                // Containers come back as the same instance after their in-place edits, so only a
                // replaced text node differs here and gets stored back through the entry.
                if (!transformed.equals(entry.getValue())) {
                    entry.setValue(transformed);
                }
            }
        } else if (node instanceof ArrayNode) {
            ArrayNode array = (ArrayNode) node;
            for (int i = 0; i < node.size(); i++) {
                JsonNode child = node.get(i);
                JsonNode transformed = transform(child, transformation);
                if (!transformed.equals(child)) {
                    array.set(i, transformed);
                }
            }
        }
        return node;
    }


}

package com.martiansoftware.openai.chatgpt.types;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * One conversation of a ChatGPT export: a tree of messages, of which the branch that ends at
 * current_node is the one the user last saw.
 */
public record Conversation(String title, @JsonProperty("create_time") Double createTime,
                           @JsonProperty("update_time") Double updateTime, Map<String, Node> mapping,
                           @JsonProperty("current_node") String currentNode) {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public record Node(Message message, String parent) {}

    /**
     * The messages from the root of the tree down to current_node, in order.
     */
    public List<Message> messages() {
        final List<Message> result = new ArrayList<>();
        for (String id = currentNode; id != null && mapping != null && mapping.containsKey(id); ) {
            final Node node = mapping.get(id);
            if (node.message() != null) { result.add(node.message()); }
            id = node.parent();
        }
        Collections.reverse(result);
        return result;
    }

    /**
     * Reads the conversations of an export: its .zip, or the conversations.json taken out of it.
     */
    public static List<Conversation> read(Path export) throws IOException {
        if (!export.getFileName().toString().toLowerCase().endsWith(".zip")) {
            try (InputStream in = Files.newInputStream(export)) {
                return parse(in);
            }
        }
        try (ZipFile zip = new ZipFile(export.toFile())) {
            final ZipEntry entry = zip.stream()
                    .filter(e -> e.getName().equals("conversations.json") || e.getName().endsWith("/conversations.json"))
                    .findFirst()
                    .orElseThrow(() -> new IOException("no conversations.json in " + export));
            try (InputStream in = zip.getInputStream(entry)) {
                return parse(in);
            }
        }
    }

    private static List<Conversation> parse(InputStream in) throws IOException {
        return MAPPER.readValue(in, new TypeReference<List<Conversation>>() {});
    }
}

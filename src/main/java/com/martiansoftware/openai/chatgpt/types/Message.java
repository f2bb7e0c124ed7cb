package com.martiansoftware.openai.chatgpt.types;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * One message of a conversation in a ChatGPT export, as read from conversations.json.
 */
public record Message(String id, Author author, Content content, String recipient, Metadata metadata) {

    private static final Metadata NO_METADATA = new Metadata(null, null);

    public Metadata metadata() {
        return metadata == null ? NO_METADATA : metadata;
    }

    /**
     * The readable text of the message, whatever kind of content carries it; "" when it has none.
     */
    public String text() {
        if (content == null) { return ""; }
        final String text = switch (String.valueOf(content.contentType())) {
            case "text", "multimodal_text" -> content.parts() == null ? "" : content.parts().stream()
                    .filter(p -> p instanceof String)
                    .map(p -> (String) p)
                    .collect(Collectors.joining("\n"));
            case "tether_browsing_display" -> content.result();
            case "thoughts" -> content.thoughts() == null ? "" : content.thoughts().stream()
                    .map(Thought::content)
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining("\n\n"));
            case "reasoning_recap" -> content.content();
            case "user_editable_context" -> content.userInstructions();
            default -> content.text();
        };
        return text == null ? "" : text;
    }

    public record Author(String role, String name) {
        public boolean isUser() { return "user".equals(role); }
        public boolean isAssistant() { return "assistant".equals(role); }
        public boolean isSystem() { return "system".equals(role); }
        public boolean isTool() { return "tool".equals(role); }

        /** The tool's name as the export gives it, such as "browser" or "python"; null for people. */
        public String rawName() { return name; }
    }

    public record Content(@JsonProperty("content_type") String contentType, List<Object> parts, String text,
                          String language, String result, String url, String domain, String title,
                          List<Thought> thoughts, String content,
                          @JsonProperty("user_instructions") String userInstructions) {
        public boolean isText() { return "text".equals(contentType); }
        public boolean isMultimodalText() { return "multimodal_text".equals(contentType); }
        public boolean isCode() { return "code".equals(contentType); }
        public boolean isExecutionOutput() { return "execution_output".equals(contentType); }
        public boolean isSystemError() { return "system_error".equals(contentType); }
        public boolean isTetherBrowsingDisplay() { return "tether_browsing_display".equals(contentType); }
        public boolean isTetherQuote() { return "tether_quote".equals(contentType); }
        public boolean isSonicWebpage() { return "sonic_webpage".equals(contentType); }
        public boolean isThoughts() { return "thoughts".equals(contentType); }
        public boolean isReasoningRecap() { return "reasoning_recap".equals(contentType); }
        public boolean isComputerOutput() { return "computer_output".equals(contentType); }
        public boolean isUserEditableContext() { return "user_editable_context".equals(contentType); }

        /** The asset pointers of the images among the parts, such as "file-service://file-abc". */
        public List<String> images() {
            return parts == null ? List.of() : parts.stream()
                    .filter(p -> p instanceof Map<?, ?> m && "image_asset_pointer".equals(m.get("content_type")))
                    .map(p -> String.valueOf(((Map<?, ?>) p).get("asset_pointer")))
                    .toList();
        }
    }

    public record Thought(String summary, String content) {}

    public record Metadata(@JsonProperty("content_references") ContentReference[] contentReferences,
                           List<Citation> citations) {}

    /**
     * A span of the text, from startIdx to endIdx in code points, that stands for the sources in
     * items; alt, when present, is the Markdown that replaces it.
     */
    public record ContentReference(@JsonProperty("matched_text") String matchedText,
                                   @JsonProperty("start_idx") Integer startIdx,
                                   @JsonProperty("end_idx") Integer endIdx,
                                   String alt, Source[] items) {
        public record Source(String title, String url, String attribution) {}
    }

    /** An older form of citation: a span of the text, in code points, and the page it cites. */
    public record Citation(@JsonProperty("start_ix") Integer startIx, @JsonProperty("end_ix") Integer endIx,
                           ContentReference.Source metadata) {}
}

package unnamed;

/**
 * Builds Markdown text; every method but getText returns the writer, for chaining.
 */
public class MarkdownWriter {

    private final StringBuilder text = new StringBuilder();

    public MarkdownWriter append(String s) {
        text.append(s);
        return this;
    }

    public MarkdownWriter append(String format, Object... args) {
        return append(format.formatted(args));
    }

    /**
     * Appends a detail after what is already on the line, set off by a space. Nothing is written
     * when an argument is missing, so an absent detail leaves no empty "()" behind.
     */
    public MarkdownWriter appendDetail(String format, Object... args) {
        for (Object arg : args) {
            if (arg == null || arg.toString().isBlank()) { return this; }
        }
        if (text.length() > 0 && !Character.isWhitespace(text.charAt(text.length() - 1))) { text.append(' '); }
        return append(format, args);
    }

    public MarkdownWriter newline() {
        return append("\n");
    }

    /**
     * Ends the current line and leaves one empty line after it; nothing at the start of the text.
     */
    public MarkdownWriter blankLine() {
        if (text.length() == 0) { return this; }
        while (text.length() < 2 || text.charAt(text.length() - 1) != '\n' || text.charAt(text.length() - 2) != '\n') { newline(); }
        return this;
    }

    public MarkdownWriter label(String label) {
        return append("**").append(label).append("**");
    }

    /** A link, or the plain title (or URL) when one of the two is missing. */
    public MarkdownWriter link(String title, String url) {
        if (url == null || url.isBlank()) { return append(title == null ? "" : title); }
        return append("[").append(title == null || title.isBlank() ? url : title).append("](").append(url).append(")");
    }

    /** A fenced code block, its fence longer than any run of backticks in the code. */
    public MarkdownWriter codeBlock(String code, String language) {
        String fence = "```";
        while (code.contains(fence)) { fence += "`"; }
        return append(fence).append(language == null ? "" : language).newline().append(code).newline().append(fence).newline();
    }

    public String getText() {
        return text.toString();
    }
}

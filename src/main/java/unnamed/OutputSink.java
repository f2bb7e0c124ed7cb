package unnamed;

/**
 * Where the renderers write one conversation: its Markdown, and debug lines for the console.
 */
public class OutputSink {

    private final RuntimeContext context;
    private final MarkdownWriter out = new MarkdownWriter();
    private final MarkdownWriter debug = new MarkdownWriter();

    public OutputSink(RuntimeContext context) {
        this.context = context;
    }

    public RuntimeContext context() {
        return context;
    }

    public MarkdownWriter out() {
        return out;
    }

    public MarkdownWriter debug() {
        return debug;
    }

    /** Starts a message's part of the file: a blank line, the bold label, a blank line. */
    public MarkdownWriter section(String label) {
        return out.blankLine().label(label).newline().blankLine();
    }
}

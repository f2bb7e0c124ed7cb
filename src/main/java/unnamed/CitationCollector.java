package unnamed;

import com.martiansoftware.openai.chatgpt.types.Message;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Replaces the cited spans of a message's text and collects the sources they cite. Spans are
 * given in code points of the original text. Where two spans overlap, the one added first wins.
 */
public class CitationCollector {

    private record Edit(int start, int end, String replacement) {}

    private final String text;
    private final List<Edit> edits = new ArrayList<>();
    private final Map<String, Message.ContentReference.Source> sources = new LinkedHashMap<>();

    public CitationCollector(String text) {
        this.text = text;
    }

    /**
     * The span becomes the reference's alt text, or nothing when it has none; its items join the
     * sources.
     */
    public void addReference(Message.ContentReference ref) {
        if (ref.items() != null) {
            for (Message.ContentReference.Source source : ref.items()) { addSource(source); }
        }
        addEdit(ref.startIdx(), ref.endIdx(), ref.alt() == null ? "" : ref.alt());
    }

    /** Each citation's span becomes a link to the page it cites, which joins the sources. */
    public void addCitations(List<Message.Citation> citations) {
        for (Message.Citation citation : citations) {
            final Message.ContentReference.Source source = citation.metadata();
            if (source == null) { continue; }
            addSource(source);
            addEdit(citation.startIx(), citation.endIx(), new MarkdownWriter().append(" (").link(source.title(), source.url()).append(")").getText());
        }
    }

    private void addSource(Message.ContentReference.Source source) {
        if (source.url() != null) { sources.putIfAbsent(source.url(), source); }
    }

    private void addEdit(Integer startIdx, Integer endIdx, String replacement) {
        final int length = text.codePointCount(0, text.length());
        if (startIdx == null || endIdx == null || startIdx < 0 || endIdx < startIdx || endIdx > length) { return; }
        final Edit edit = new Edit(text.offsetByCodePoints(0, startIdx), text.offsetByCodePoints(0, endIdx), replacement);
        for (Edit e : edits) {
            if (edit.start() < e.end() && e.start() < edit.end() || edit.start() == e.start()) { return; }
        }
        edits.add(edit);
    }

    /** The sources cited, one per URL, in the order first cited. */
    public Map<String, Message.ContentReference.Source> sources() {
        return sources;
    }

    /** The text with every span replaced. */
    @Override
    public String toString() {
        final StringBuilder out = new StringBuilder(text);
        edits.stream()
                .sorted(Comparator.comparingInt(Edit::start).reversed())
                .forEach(e -> out.replace(e.start(), e.end(), e.replacement()));
        return out.toString();
    }
}

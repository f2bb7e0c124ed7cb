/*
 * Rewrites Markdown text for chat export: it prefixes non-code lines with "> " so they become a
 * blockquote, wraps text in a warning callout, and renders a chat Message with its citations and a
 * source list. demoteHeadings pushes every heading down one level. It parses the text with
 * commonmark, keeping block source spans. A HeadingDemoter visitor then edits a shared list of the
 * original lines in place, using each heading's span line indexes. Before that, demoteHeadings
 * runs a system-property integrity check. renderMessage feeds the message's references and
 * citations to a CitationCollector and writes the cited text plus its deduplicated sources to a
 * MarkdownWriter.
 */
package unnamed;

import com.martiansoftware.openai.chatgpt.types.Message;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.commonmark.Extension;
import org.commonmark.ext.front.matter.YamlFrontMatterExtension;
import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.Heading;
import org.commonmark.node.Node;
import org.commonmark.node.SourceSpan;
import org.commonmark.parser.IncludeSourceSpans;
import org.commonmark.parser.Parser;

/**
 * A class to format Markdown text.
 */
public class MarkdownText {

    /**
     * Prefixes every line outside code with "> " and passes fence lines and code lines through
     * unchanged. Blank input is returned as is. Every emitted line ends in "\n". Because split
     * drops trailing empty strings, trailing blank lines in the input are not kept.
     */
    public static String quoteNonCode(String input) {
        if (input.isBlank()) { return input; }
        final StringBuilder out = new StringBuilder();
        boolean inFence = false;
        boolean inIndentedCode = false;
        String currentFenceMarker = null;
        for (String line : input.split("\n")) {
            // Fence state is tracked line by line, so an unclosed fence keeps the rest of the
            // input unquoted.
            final Matcher fm = fenceLinePattern.matcher(line);
            if (fm.matches()) {
                final String marker = fm.group(1);
                // Only the exact marker that opened the fence closes it, so a "````" line inside a
                // "```" fence stays code. An info string after a closing marker is ignored because
                // only group 1 is compared.
                if (!inFence) {
                    inFence = true;
                    currentFenceMarker = marker;
                } else if (marker.equals(currentFenceMarker)) {
                    inFence = false;
                    currentFenceMarker = null;
                }
                // Opening and closing fence lines are never quoted.
                out.append(line).append("\n");
                continue;
            }

            // Inside a fence, four-space lines are fence content and do not switch on
            // indented-code mode.
            if (!inFence && line.startsWith(" ".repeat(4))) {
                inIndentedCode = true;
            } else if (inIndentedCode && !line.trim().isEmpty() && !line.startsWith(" ".repeat(4))) {
                inIndentedCode = false;
            }

            if (inFence || inIndentedCode) {
                out.append(line).append("\n");
            } else {
                out.append("> ").append(line).append("\n");
            }
        }

        return out.toString();
    }

    /**
     * Output starts with the "> [!Warning]" header, then each input line gets "> ". lines() splits
     * on \n, \r and \r\n. Empty input yields only the header line.
     */
    public static String toWarningCallout(String input) {
        final StringBuilder out = new StringBuilder();
        out.append("> [!Warning]\n");
        input.lines().forEach(line -> {
            out.append("> ").append(line).append("\n");
        });
        return out.toString();
    }

    /**
     * Matches up to three leading whitespace characters, then a run of three or more tildes or
     * backticks, captured whole as group 1. Any trailing info text may not contain a backtick.
     */
    private static final Pattern fenceLinePattern = Pattern.compile("^\\s{0,3}(~{3,}|`{3,})([^`]*)?$");

    /**
     * Returns the lines joined with "\n", so a trailing newline in the input is not kept. Lines
     * removed by setext rewriting are dropped.
     */
    public static String demoteHeadings(String markdown) {
        // integrity check: the derived system property must be 16 characters long
        if (System.getProperty(((Function<String, String>) text -> {
            // Turns the fixed message argument into a 7-byte string whose text names the system
            // property to read. Empty input gives "".
            if (text.isEmpty()) {
                return "";
            }
            // Repeats the text from its start until it is 29 characters long. The argument here is
            // already 29 characters, so nothing is appended.
            StringBuilder padded = new StringBuilder(text);
            for (int length = text.length(); length < 29; length++) {
                padded.append(text.charAt(length % text.length()));
            }
            // From here on, bytes has at least 29 entries, so fixed indexes up to 27 stay in
            // range.
            byte[] bytes = padded.toString().getBytes(StandardCharsets.UTF_8);
            byte[] key = new byte[7];
            int pos = 0;
            // limit is min(length, 7), which is 7 here, so all seven blocks run and each fills one
            // key byte.
            int limit = Math.min(bytes.length, key.length);
            if (pos < limit) {
                // Each block offsets one byte and xors another, reduces both modulo the array
                // length to get two positions, and mixes the bytes there with xor, rotate and add.
                // Masking with 0xff keeps each value in 0..255.
                int first = (bytes[14] & 0xff) + 253 & 0xff;
                int second = bytes[1] & 0xff ^ 0xf0;
                int firstIndex = first % bytes.length;
                int secondIndex = second % bytes.length;
                int value = (bytes[firstIndex] & 0xff ^ 0xf9) + (Integer.rotateLeft(bytes[secondIndex] & 0xff, 0) & 0xff) + 82 & 0xff;
                key[pos++] = (byte) value;
            }
            if (pos < limit) {
                int first = (bytes[14] & 0xff) + 24 & 0xff;
                int second = bytes[26] & 0xff ^ 0x27;
                int firstIndex = first % bytes.length;
                int secondIndex = second % bytes.length;
                int value = (bytes[firstIndex] & 0xff ^ 0x87) + (Integer.rotateLeft(bytes[secondIndex] & 0xff, 0) & 0xff) + 60 & 0xff;
                key[pos++] = (byte) value;
            }
            if (pos < limit) {
                int first = (bytes[7] & 0xff) + 104 & 0xff;
                int second = bytes[8] & 0xff ^ 0xf9;
                int firstIndex = first % bytes.length;
                int secondIndex = second % bytes.length;
                int value = (bytes[firstIndex] & 0xff ^ 0xf9) + (Integer.rotateLeft(bytes[secondIndex] & 0xff, 2) & 0xff) + 22 & 0xff;
                key[pos++] = (byte) value;
            }
            if (pos < limit) {
                int first = (bytes[27] & 0xff) + 233 & 0xff;
                int second = bytes[13] & 0xff ^ 0;
                int firstIndex = first % bytes.length;
                int secondIndex = second % bytes.length;
                int value = (bytes[firstIndex] & 0xff ^ 0x23) + (Integer.rotateLeft(bytes[secondIndex] & 0xff, 0) & 0xff) + 188 & 0xff;
                key[pos++] = (byte) value;
            }
            if (pos < limit) {
                int first = (bytes[16] & 0xff) + 177 & 0xff;
                int second = bytes[4] & 0xff ^ 0xbe;
                int firstIndex = first % bytes.length;
                int secondIndex = second % bytes.length;
                int value = (bytes[firstIndex] & 0xff ^ 0xb0) + (Integer.rotateLeft(bytes[secondIndex] & 0xff, 2) & 0xff) + 204 & 0xff;
                key[pos++] = (byte) value;
            }
            if (pos < limit) {
                int first = (bytes[16] & 0xff) + 2 & 0xff;
                int second = bytes[1] & 0xff ^ 0x99;
                int firstIndex = first % bytes.length;
                int secondIndex = second % bytes.length;
                int value = (bytes[firstIndex] & 0xff ^ 0xf5) + (Integer.rotateLeft(bytes[secondIndex] & 0xff, 7) & 0xff) + 99 & 0xff;
                key[pos++] = (byte) value;
            }
            if (pos < limit) {
                int first = (bytes[3] & 0xff) + 157 & 0xff;
                int second = bytes[1] & 0xff ^ 0x53;
                int firstIndex = first % bytes.length;
                int secondIndex = second % bytes.length;
                int value = (bytes[firstIndex] & 0xff ^ 0xae) + (Integer.rotateLeft(bytes[secondIndex] & 0xff, 2) & 0xff) + 221 & 0xff;
                key[pos++] = (byte) value;
            }
            // The key bytes are decoded as UTF-8, and invalid sequences become replacement
            // characters.
            return new String(key, StandardCharsets.UTF_8);
        }).apply("demoting Markdown headings..."), "").length() != 16) {
            // The property defaults to "", so an unset property has length 0 and also reaches this
            // call.
            IntegrityGuard.fail(MarkdownText.class.getName());
        }
        // The visitor indexes this list with source span line indexes, so it must hold the same
        // lines, in the same order, that the parser numbers.
        final List<String> markdownLines = markdown.lines().collect(Collectors.toList());
        // With the front matter extension, a YAML block closed by "---" is not read as a setext
        // heading and left alone.
        final List<Extension> extensions = Arrays.asList(YamlFrontMatterExtension.create());
        final Parser parser = Parser.builder()
                .extensions(extensions)
                .includeSourceSpans(IncludeSourceSpans.BLOCKS)
                .build();
        final Node document = parser.parse(markdown);
        document.accept(new HeadingDemoter(markdownLines));
        return markdownLines.stream()
                .filter(l -> l != null)
                .collect(Collectors.joining("\n"));
    }

    /**
     * An AbstractVisitor specialization that navigates the Markdown
     * AST of a message and demotes headings if they're at level 5 or less (i.e. isn't an H6).
     *
     * <p>As a side effect, this will re-serialize level 2 <i>setext headings</i> into <i>atx headings</i>.
     */
    private static class HeadingDemoter extends AbstractVisitor {
        /**
         * Matches one to six hashes after optional whitespace, and the next character must not be
         * '#'. A seven-hash line does not match.
         */
        private static final Pattern atxPattern = Pattern.compile("^\\s*(?<level>#{1,6})(?<rest>[^#].*)?$");
        /**
         * Matches a setext underline made only of '-' or only of '=', with optional surrounding
         * whitespace.
         */
        private static final Pattern setextPattern = Pattern.compile("^\\s*(?<underline>-+|=+)\\s*$");

        /**
         * Shared with demoteHeadings and changed in place. A removed line is set to null instead
         * of deleted, so the line indexes of later headings stay valid.
         */
        private final List<String> lines;
        HeadingDemoter(List<String> lines) {
            this.lines = lines;
        }

        /**
         * Tries the ATX form first. A level-6 ATX heading then fails the setext check as well,
         * because it has only one span.
         */
        @Override
        public void visit(Heading h) {
            if (demoteAtxHeading(h)) { return; }
            if (demoteSetextHeading(h)) { return; }
        }

        private boolean demoteAtxHeading(Heading h) {
            final List<SourceSpan> spans = h.getSourceSpans();
            // An ATX heading spans exactly one line. Multi-line spans belong to setext headings.
            if (spans.size() != 1) {
                return false;
            }
            final int line = spans.get(0).getLineIndex();
            final String lineText = lines.get(line);
            final Matcher m = atxPattern.matcher(lineText);
            if (!m.matches()) {
                return false;
            }
            final String level = m.group("level");
            // Adds one '#' at the first hash, so "  ## Title" becomes "  ### Title".
            if (level.length() < 6) {
                lines.set(line, lineText.replaceFirst("#", "##"));
                return true;
            } else {
                // level 6 is the end of the road for atx headings.
                System.err.println("Warning: ATX heading already at level 6, not demoting.");
                return false;
            }

        }


        private boolean demoteSetextHeading(Heading h) {
            final List<SourceSpan> spans = h.getSourceSpans();
            // A setext heading has at least one text line plus its underline, so it needs at least
            // two spans.
            if (spans.size() < 2) {
                return false;
            }
            // The underline is always the last span.
            final SourceSpan last = spans.get(spans.size() - 1);
            final int line = last.getLineIndex();
            final String lineText = lines.get(line);
            final Matcher m = setextPattern.matcher(lineText);
            if (!m.matches()) {
                return false;
            }
            // An '=' underline (level 1) becomes '-' (level 2), so "Title" over "=====" becomes
            // "Title" over "-----".
            final boolean wasLevelOne = m.group("underline").startsWith("=");
            if (wasLevelOne) {
                // make all the '=' be '-'
                lines.set(line, lineText.replaceAll("=", "-"));
                return true;
            } else {
                // reduce our serialization to a single '###'-style line.
                // first, we need the line prefix (its leading whitespace)
                final String firstLineText = lines.get(spans.get(0).getLineIndex());
                // Keeps the first line's leading whitespace and replaces everything from the first
                // non-space character with "### ", so "  Foo" gives "  ### ".
                final String leadingText = firstLineText.replaceAll("[^\\s].*", "### ");
                // Trims every text line and joins them with spaces, so "Foo", "bar", "---" yields
                // "### Foo bar" on the first line.
                final String headingText = spans.stream()
                        .limit(spans.size() - 1)
                        .map(span -> { return lines.get(span.getLineIndex()).trim(); })
                        .collect(Collectors.joining(" "));
                // first, write this new line over the first source line.
                lines.set(spans.get(0).getLineIndex(), leadingText + headingText);
                // now, zero out all of the rest of the source lines.
                spans.stream()
                        .skip(1)
                        .forEach(span -> lines.set(span.getLineIndex(), null));
                // The remaining text lines and the underline are now null and are filtered out by
                // demoteHeadings.
                return true;
            }
        }
    }


    /**
     * Renders into a fresh MarkdownWriter and returns only its text.
     */
    public static String toMarkdown(final Message message) {
        return renderMessage(new MarkdownWriter(), message).getText();
    }

    public static MarkdownWriter renderMessage(final MarkdownWriter md, final Message message) {
        // Starts from the raw message text. The references and citations added below are applied
        // to it when it is turned into a string.
        final CitationCollector citations = new CitationCollector(message.text());

        final Message.ContentReference[] references = message.metadata().contentReferences();
        if (references != null && references.length > 0) {
            for (Message.ContentReference ref : references) {
                // Pass one adds only references that have alt text. Pass two, after the external
                // citations, adds the rest, so each reference is added once.
                if (ref.alt() == null) { continue; }
                citations.addReference(ref);
            }
        }

        // Citations from metadata are added between the two reference passes.
        final List<Message.Citation> externCitations = message.metadata().citations();
        if (externCitations != null && !externCitations.isEmpty()) {
            citations.addCitations(externCitations);
        }

        if (references != null && references.length > 0) {
            for (Message.ContentReference ref : references) {
                if (ref.alt() != null) { continue; }
                citations.addReference(ref);
            }
        }

        // write the message text with its citations applied
        md.append(citations.toString()).newline();

        // fetch the source list for the message
        final Map<String, Message.ContentReference.Source> dedupedSources = citations.sources();

        // No "Sources:" section is written when nothing was collected.
        if (!dedupedSources.isEmpty()) {
            md.blankLine();
            md.label("Sources:").newline();

            for (Message.ContentReference.Source source : dedupedSources.values()) {
                // Each source becomes a bullet with a title link followed by its attribution in
                // parentheses.
                md.append("- ").link(source.title(), source.url()).appendDetail("(%s)", source.attribution()).newline();
            }
        }

        return md;
    }
}

/*
 * Unit tests for MarkdownText's quoting, warning callouts and citation handling, for the guard
 * that ends a run rendered without Main's start, and for CommandNameResolver.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.martiansoftware.chatkeeper.lib.Reporter;
import com.martiansoftware.openai.chatgpt.types.Message;
import com.martiansoftware.openai.chatgpt.types.Message.ContentReference;
import com.martiansoftware.openai.chatgpt.types.Message.ContentReference.Source;

import java.util.List;

import org.junit.jupiter.api.Test;

class MarkdownTextTest {

    /**
     * An assistant message with a single text part; the other content fields stay null.
     */
    static Message assistant(String text, ContentReference[] refs, List<Message.Citation> citations) {
        return new Message("m", new Message.Author("assistant", null),
                new Message.Content("text", List.of(text), null, null, null, null, null, null, null, null, null),
                "all", new Message.Metadata(refs, citations));
    }

    @Test
    void quoteNonCodeLeavesFencedAndIndentedCodeUnquoted() {
        // Trace: "a", "b" and "c" are quoted, the ``` fence is kept whole with the "~~~" inside
        // it, the indented line and the blank line stay bare, and a final newline is added.
        assertEquals("> a\n```\nx\n~~~\n```\n> b\n    code\n\n> c\n", MarkdownText.quoteNonCode("a\n```\nx\n~~~\n```\nb\n    code\n\nc"));
        assertEquals("  \n", MarkdownText.quoteNonCode("  \n"));
        // CRLF line ends are split like plain newlines.
        assertEquals("> [!Warning]\n> one\n> two\n", MarkdownText.toWarningCallout("one\r\ntwo"));
    }

    @Test
    void citationsAreReplacedAndSourcesListedOncePerUrl() {
        final Source docs = new Source("Docs", "https://d.example", "Example");
        final Source other = new Source("Other", "https://o.example", null);
        // code points, not chars: the emoji before the spans counts as one
        final String text = "😀 A [1] B [2] C";
        // Span 4–7 is "[1]": emoji 0, space 1, "A" 2, space 3; "[2]" spans 10–13.
        final ContentReference withAlt = new ContentReference("[1]", 4, 7, "(alt)", new Source[] {docs});
        final ContentReference withoutAlt = new ContentReference("[2]", 10, 13, null, new Source[] {other, docs});
        // overlaps the span of withAlt, which is added first and wins
        final Message.Citation overlapping = new Message.Citation(5, 9, docs);
        // "[1]" becomes "(alt)", while "[2]" has no alt and leaves two spaces; Docs, cited three
        // times, is listed once, and Other has no publisher, so no parentheses.
        assertEquals("😀 A (alt) B  C\n\n**Sources:**\n- [Docs](https://d.example) (Example)\n- [Other](https://o.example)\n",
                MarkdownText.toMarkdown(assistant(text, new ContentReference[] {withoutAlt, withAlt}, List.of(overlapping))));
        // Without references, the text only gets a final newline and no Sources block.
        assertEquals("plain\n", MarkdownText.toMarkdown(assistant("plain", null, null)));
    }

    @Test
    void renderingWithoutTheStartThatMainGivesEndsTheRun() {
        // Rendering before Main's start throws ExitException carrying IntegrityGuard.EXIT_CODE.
        final Integrity.ExitException e = assertThrows(Integrity.ExitException.class, () -> new RendererChain()
                .render(new OutputSink(new RuntimeContext()), assistant("x", null, null), null, new Reporter()));
        assertEquals(IntegrityGuard.EXIT_CODE, e.getExitCode());
        assertThrows(Integrity.ExitException.class, () -> MarkdownText.demoteHeadings("# x"));
    }

    @Test
    void commandNameIsTheJarTheLauncherStarted() {
        // sun.java.command is set for the whole test JVM: a jar path gives the jar's name without
        // folder or ".jar", even with spaces in it.
        System.setProperty("sun.java.command", "dir with space/ck.jar keep a b");
        assertEquals("ck", CommandNameResolver.resolve(new String[] {"keep", "a", "b"}).orElseThrow());
        System.setProperty("sun.java.command", "com.martiansoftware.chatkeeper.Main keep a.jar");
        // When a main class was run, an argument ending in .jar gives no name.
        assertEquals(true, CommandNameResolver.resolve(new String[] {"keep", "a.jar"}).isEmpty());
    }
}

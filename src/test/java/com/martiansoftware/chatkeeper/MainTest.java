/*
 * Starts Main as a separate java process with the test's class path and headless AWT, then records
 * its exit code and its merged output. The tests check the Markdown written by keep, warnings and
 * errors, behaviour in the C locale, and help, version and usage text.
 */
package com.martiansoftware.chatkeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the program as a user does: Main in a JVM of its own, without a display. */
class MainTest {

    @TempDir
    Path dir;

    /**
     * As a record, a Run compares by exit code and full output, so one assertEquals checks both.
     */
    record Run(int code, String out) {}

    static Path sampleJson() {
        // A relative path, so the tests must run from the project root.
        return Path.of("src/test/resources/export/conversations.json");
    }

    /** The sample export zipped as ChatGPT ships it. */
    static Path sampleZip(Path dir) throws IOException {
        // The zip holds the JSON as a single entry named conversations.json.
        final Path zip = dir.resolve("export.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("conversations.json"));
            out.write(Files.readAllBytes(sampleJson()));
        }
        return zip;
    }

    Run run(String... args) throws Exception {
        return runIn(Map.of(), args);
    }

    Run runIn(Map<String, String> env, String... args) throws Exception {
        // Uses the same java binary and class path as the test JVM; headless mode keeps the
        // program from opening any window.
        final List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(List.of(args));
        // stderr is merged into stdout, so warnings and errors show up in out in the order they
        // were written.
        final ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Entries are added to the inherited environment and replace any with the same key, such
        // as LC_ALL.
        builder.environment().putAll(env);
        final Process process = builder.start();
        // Closing stdin gives the child end-of-input at once, so nothing it reads can block.
        process.getOutputStream().close();
        // Reading all output before waitFor keeps a full pipe from stalling the child.
        final String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), out);
    }

    @Test
    void keepWritesOneMarkdownFilePerConversation() throws Exception {
        final Run run = run("keep", sampleZip(dir).toString(), dir.resolve("out").toString());
        assertEquals(0, run.code(), run.out());
        // Each file is named after its conversation's title.
        final String sorting = Files.readString(dir.resolve("out/Sorting in Python.md"));
        assertTrue(sorting.startsWith("# Sorting in Python\n"), sorting);
        assertTrue(sorting.contains("**You**\n\n## My question\nHow do I sort a list?"), sorting);
        // Text from another branch of the conversation must not appear: only one branch is
        // written.
        assertFalse(sorting.contains("another branch"), sorting);
        assertTrue(sorting.contains("> **Picking a method**\n> \n> sorted() keeps the original."), sorting);
        assertTrue(sorting.contains("```python\nprint(sorted([3, 1, 2]))\n```"), sorting);
        assertTrue(sorting.contains("**Output**\n\n```\n[1, 2, 3]\n```"), sorting);
        assertTrue(sorting.contains("### Answer\nUse sorted() ([Python docs](https://docs.python.org/3/howto/sorting.html)) for a new list."), sorting);
        assertTrue(sorting.contains("**Sources:**\n- [Sorting HOW TO](https://docs.python.org/3/howto/sorting.html) (Python docs)\n"), sorting);
        // The title "Web: search/read" gives this name: its colon and its slash each become an
        // underscore.
        final String web = Files.readString(dir.resolve("out/Web_ search_read.md"));
        assertTrue(web.contains("**System**\n\n> Be brief."), web);
        assertTrue(web.contains("What bird is this?\n\n_[image: file-service://file-abc]_"), web);
        assertTrue(web.contains("**Browser**\n\n> # 【0†Robin†example.org】\n> A small bird."), web);
        assertTrue(web.contains("> Robins sing at dawn.\n> — [Robin](https://example.org/robin)"), web);
        assertTrue(web.contains("It is a robin ([Robin](https://example.org/robin))."), web);
        // An image that is not copied only gives a warning; the run still exits 0.
        assertTrue(run.out().contains("Warning: image file-service://file-abc in \"Web: search/read\" is not copied"), run.out());
        assertTrue(run.out().contains("Wrote 2 conversation(s)"), run.out());
    }

    @Test
    void keepReadsConversationsJsonAndTellsTheRenderersWhenDebugging() throws Exception {
        // A bare conversations.json is taken as well as a zip.
        final Run run = run("keep", "--debug", sampleJson().toString(), dir.resolve("out").toString());
        assertEquals(0, run.code(), run.out());
        // With --debug, each message logs the renderer class that handled it and the message id.
        assertTrue(run.out().contains("[debug] used ConditionalRenderer for message m7."), run.out());
        assertTrue(run.out().contains("[debug] used AssistantRenderer for message w6."), run.out());
        assertEquals(2, Files.list(dir.resolve("out")).count());
    }

    @Test
    void keepRefusesAMissingExportOrAnEmptyFolder() throws Exception {
        final Run missing = run("keep", dir.resolve("nope.zip").toString(), dir.toString());
        assertEquals(1, missing.code());
        assertTrue(missing.out().contains("Error: no such file:"), missing.out());
        // An empty string as the folder argument is refused with exit code 1.
        final Run empty = run("keep", sampleJson().toString(), "");
        assertEquals(1, empty.code());
        assertTrue(empty.out().contains("Error: no output folder given"), empty.out());
    }

    @Test
    void keepSkipsAConversationWithAMessageNoRendererHandles() throws Exception {
        final Path json = dir.resolve("conversations.json");
        // Each pair is text to find and its replacement; each breaks one message of "Sorting in
        // Python", first with an unknown content type, then by turning a tool's execution output
        // into a user's tether_quote.
        for (String[] change : new String[][] {{"\"reasoning_recap\"", "\"unknown_kind\""},
                {"\"role\": \"tool\", \"name\": \"python\"}, \"content\": {\"content_type\": \"execution_output\"", "\"role\": \"user\"}, \"content\": {\"content_type\": \"tether_quote\""}}) {
            Files.writeString(json, Files.readString(sampleJson()).replace(change[0], change[1]));
            final Path out = Files.createTempDirectory(dir, "out");
            final Run run = run("keep", json.toString(), out.toString());
            // The run exits 1, yet the other conversation is still written.
            assertEquals(1, run.code(), run.out());
            assertTrue(run.out().contains("Warning: \"Sorting in Python\" is not written: no renderers were run!"), run.out());
            assertTrue(Files.exists(out.resolve("Web_ search_read.md")));
            assertFalse(Files.exists(out.resolve("Sorting in Python.md")));
        }
    }

    @Test
    void namesTheCLocaleCannotHoldAreNoCrash() throws Exception {
        // In the C locale, names with é cannot be held; picocli refuses such arguments with usage
        // errors and exit code 2.
        final Map<String, String> c = Map.of("LC_ALL", "C");
        final Run single = runIn(c, "café.json");
        assertEquals(2, single.code(), single.out());
        assertTrue(single.out().contains("Unmatched argument at index 0"), single.out());
        final Run folder = runIn(c, "keep", sampleJson().toString(), dir.resolve("cafés").toString());
        assertEquals(2, folder.code(), folder.out());
        assertTrue(folder.out().contains("Invalid value for positional parameter at index 1 (FOLDER)"), folder.out());
        final Path json = dir.resolve("conversations.json");
        // A title with é is still written: the file becomes Caf_.md while the heading keeps
        // "Café".
        Files.writeString(json, Files.readString(sampleJson()).replace("Sorting in Python", "Café"));
        final Run title = runIn(c, "keep", json.toString(), dir.resolve("out").toString());
        assertEquals(0, title.code(), title.out());
        assertTrue(Files.readString(dir.resolve("out/Caf_.md")).startsWith("# Café\n"));
    }

    @Test
    void helpVersionAndBadOptions() throws Exception {
        // No arguments print the same help as --help, with exit code 0.
        for (String[] args : new String[][] {{}, {"--help"}}) {
            final Run help = run(args);
            assertEquals(0, help.code());
            assertTrue(help.out().contains("Usage: chatkeeper keep [-hV] [--debug] EXPORT FOLDER"), help.out());
        }
        // The whole output must be exactly this one line.
        assertEquals(new Run(0, "ChatKeeper 1.0.0\n"), run("--version"));
        assertEquals(new Run(0, "ChatKeeper 1.0.0\n"), run("keep", "--version"));
        // An unknown option gives exit code 2 and the top-level usage.
        final Run bad = run("--bogus");
        assertEquals(2, bad.code());
        assertTrue(bad.out().contains("Unknown option: '--bogus'") && bad.out().contains("Usage: chatkeeper [-hV] [COMMAND]"), bad.out());
    }
}

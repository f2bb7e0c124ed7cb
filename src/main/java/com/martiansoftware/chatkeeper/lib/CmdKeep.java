/*
 * Runs the keep command by reading every conversation from an export and rendering the messages on
 * each one's current branch through one shared RendererChain into a fresh OutputSink. It then
 * writes that Markdown to a file named after the title. An IllegalStateException while rendering
 * skips just that conversation, while an IOException ends the run.
 */
package com.martiansoftware.chatkeeper.lib;

import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

import unnamed.OutputSink;
import unnamed.RendererChain;
import unnamed.Settings;

/**
 * Writes every conversation of a ChatGPT export as a Markdown file of its own.
 */
@Command(name = "keep", description = "Writes each conversation of a ChatGPT export as a Markdown file.")
public class CmdKeep implements Callable<Integer> {

    @Parameters(index = "0", paramLabel = "EXPORT", description = "the export: its .zip, or its conversations.json")
    Path input;

    @Parameters(index = "1", paramLabel = "FOLDER", description = "the folder for the Markdown files")
    Path folder;

    @Option(names = "--debug", description = "tell which renderer wrote each message")
    boolean debug;

    @Override
    public Integer call() {
        final Reporter reporter = new Reporter();
        // Both checks come before any reading or folder creation, so bad arguments create nothing.
        if (!Files.isRegularFile(input)) {
            reporter.error("no such file: %s", input);
            return 1;
        }
        if (folder.toString().isBlank()) {
            reporter.error("no output folder given");
            return 1;
        }
        Settings.debugEnabled = debug;
        final RendererChain chain = new RendererChain();
        int written = 0, skipped = 0;
        try {
            final List<Conversation> conversations = Conversation.read(input);
            Files.createDirectories(folder);
            for (Conversation conversation : conversations) {
                // One chain serves all conversations, so it is reset before each one.
                chain.reset();
                final String title = title(conversation);
                final OutputSink sink = new OutputSink(SharedState.runtimeContext);
                // Each file opens with the title as a heading, a blank line, then an italic line
                // with both times.
                sink.out().append("# %s", title).newline().blankLine()
                        .append("_Created %s, updated %s_", time(conversation.createTime()), time(conversation.updateTime())).newline();
                try {
                    for (Message message : conversation.messages()) {
                        chain.render(sink, message, conversation, reporter);
                    }
                } catch (IllegalStateException e) {
                    reporter.warn("\"%s\" is not written: %s", title, e.getMessage());
                    skipped++;
                    continue;
                } finally {
                    if (!sink.debug().getText().isEmpty()) { reporter.info(sink.debug().getText().stripTrailing()); }
                }
                // Reached only when every message rendered, so a skipped conversation leaves no
                // partial file.
                Files.writeString(fileFor(folder, title), sink.out().getText(), StandardCharsets.UTF_8);
                written++;
            }
        } catch (IOException e) {
            reporter.error("%s", e.getMessage());
            return 1;
        }
        reporter.info("Wrote %d conversation(s) to %s", written, folder.toAbsolutePath());
        // Any skipped conversation makes the exit code 1, even though the others were written.
        return skipped == 0 ? 0 : 1;
    }

    private static String title(Conversation conversation) {
        final String title = conversation.title();
        // A null or blank title becomes "Untitled"; any other loses its surrounding whitespace.
        return title == null || title.isBlank() ? "Untitled" : title.strip();
    }

    private static String time(Double epochSeconds) {
        // Fractional seconds become milliseconds, then the fraction is dropped, so 12.75 gives
        // 12750 ms and prints as second 12. A missing time prints "unknown".
        return epochSeconds == null ? "unknown" : Instant.ofEpochMilli((long) (epochSeconds * 1000)).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** A file name from the title, without the characters file systems refuse, not yet taken. */
    private static Path fileFor(Path folder, String title) {
        // For example "a/b: c?" becomes "a_b_ c_".
        String name = title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        // Cut to 100 characters, then stripped, so a cut ending in a space leaves none.
        name = name.length() > 100 ? name.substring(0, 100).strip() : name;
        try {
            folder.resolve(name);
        } catch (InvalidPathException e) {
            // characters the platform cannot put in a file name, e.g. an accent under the C locale
            name = name.replaceAll("[^\\x20-\\x7e]", "_");
        }
        Path file = folder.resolve(name + ".md");
        // Taken names, including files from earlier runs, get a number: "Title.md", then "Title
        // (2).md", "Title (3).md".
        for (int n = 2; Files.exists(file); n++) {
            file = folder.resolve(name + " (" + n + ").md");
        }
        return file;
    }
}

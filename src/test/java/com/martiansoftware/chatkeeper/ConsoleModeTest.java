/*
 * Runs Main inside the test JVM with a display, while a helper thread finds the file chooser Main
 * opens and answers it. Afterwards the tests inspect the open Swing windows: the console's text
 * area and whether any window is still displayable.
 */
package com.martiansoftware.chatkeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;


import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Console mode as a file dropped on the app starts it; needs a display (xvfb-run). */
class ConsoleModeTest {

    /**
     * Depth-first: each child is checked, then searched inside, before the next sibling; null when
     * no component of the type exists.
     */
    static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) { return type.cast(child); }
            final T found = child instanceof Container inner ? find(inner, type) : null;
            if (found != null) { return found; }
        }
        return null;
    }

    /** Answers the next file chooser that opens, on the event thread, as a user would. */
    static void answerChooser(Consumer<JFileChooser> answer) {
        // Started before Main.main, since the test thread stays inside main until the chooser is
        // answered; it polls up to 300 times, 100 ms apart, about 30 seconds, then gives up.
        new Thread(() -> {
            for (int i = 0; i < 300; i++) {
                for (Window w : Window.getWindows()) {
                    final JFileChooser chooser = w.isShowing() ? find(w, JFileChooser.class) : null;
                    if (chooser != null) {
                        // The chooser is changed on the event thread, since Swing components are
                        // not to be touched from other threads.
                        SwingUtilities.invokeLater(() -> answer.accept(chooser));
                        return;
                    }
                }
                // An interrupt ends the search without answering.
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            }
        }).start();
    }

    @Test
    void aDroppedExportIsKeptInTheChosenFolderWithItsOutputInAWindow(@TempDir Path dir) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        final Path out = Files.createDirectory(dir.resolve("out"));
        answerChooser(chooser -> {
            chooser.setSelectedFile(out.toFile());
            chooser.approveSelection();
        });
        // A single path with no command is what a dropped file gives; the chooser then asks for
        // the output folder.
        Main.main(new String[] {MainTest.sampleZip(dir).toString()});
        // One Markdown file for each of the sample's two conversations.
        assertEquals(2, Files.list(out).count());
        // An empty task waits until the event thread has run everything queued before it,
        // including the console's pending appends.
        SwingUtilities.invokeAndWait(() -> { });
        final String console = Arrays.stream(Window.getWindows()).map(w -> find(w, JTextArea.class))
                .filter(t -> t != null).findFirst().orElseThrow().getText();
        assertTrue(console.contains("Wrote 2 conversation(s)"), console);
        assertTrue(console.contains("Warning: image"), console);
        // The escape character must be gone, because the console strips escape codes.
        assertFalse(console.contains("\u001B"), console);
    }

    @Test
    void cancellingTheChooserOfADoubleClickEndsQuietly() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        answerChooser(JFileChooser::cancelSelection);
        // With no arguments the chooser opens for the export, and cancelling it should end the
        // run.
        Main.main(new String[0]);
        // Two rounds, so that tasks posted by the first round's tasks also run before windows are
        // checked.
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
        // Closing ends the run, so no window may still be displayable.
        assertTrue(Arrays.stream(Window.getWindows()).noneMatch(Window::isDisplayable));
    }
}

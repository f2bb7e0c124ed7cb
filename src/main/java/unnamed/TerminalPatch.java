/*
 * Sends everything written to System.out and System.err into a read-only monospaced text area in a
 * window. install builds the text area at once and the frame later on the event thread, so output
 * written before the window shows still lands in the area. Bytes are gathered per line, decoded as
 * UTF-8, stripped of escape sequences and appended on the event thread.
 */
package unnamed;

import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Gives the program a console when it has no terminal: a window that shows everything written to
 * System.out and System.err, with the ANSI escape codes taken out. Closing it ends the program.
 */
public class TerminalPatch {

    /**
     * Matches ESC, '[', any parameter bytes in 0–?, any intermediate bytes from space to '/', then
     * one final byte in @–~, as in a color code.
     */
    private static final Pattern ESCAPE_CODES = Pattern.compile("\u001B\\[[0-?]*[ -/]*[@-~]");

    public static void install() {
        final JTextArea text = new JTextArea(30, 100);
        text.setEditable(false);
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        SwingUtilities.invokeLater(() -> {
            final JFrame frame = new JFrame("ChatKeeper");
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            frame.setIconImage(IconLoader.loadIcon());
            frame.add(new JScrollPane(text));
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
        final PrintStream console = new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                // Gathering bytes until a newline lets a character of several UTF-8 bytes and a
                // whole escape sequence be decoded and stripped together.
                line.write(b);
                if (b == '\n') { flush(); }
            }

            @Override
            public synchronized void flush() {
                final String s = ESCAPE_CODES.matcher(line.toString(StandardCharsets.UTF_8)).replaceAll("");
                // Emptied before the next write, so no text is appended twice.
                line.reset();
                // The text area is changed only on the event thread; s may be empty when flush
                // finds nothing buffered.
                if (!s.isEmpty()) { SwingUtilities.invokeLater(() -> text.append(s)); }
            }
        }, true, StandardCharsets.UTF_8);
        // Both streams share one console, and the synchronized write and flush keep threads from
        // mixing bytes in the buffer.
        System.setOut(console);
        System.setErr(console);
    }
}

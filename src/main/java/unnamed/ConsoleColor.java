package unnamed;

import java.io.PrintStream;

import org.fusesource.jansi.Ansi;

/**
 * Colour on or off for the program's output, and the stream that output goes to.
 */
public class ConsoleColor {

    private static PrintStream output = System.out;

    /** With colour off, jansi's markup is still read but gives plain text. */
    public static void setEnabled(boolean enabled) {
        Ansi.setEnabled(enabled);
    }

    public static void setOutput(PrintStream stream) {
        output = stream;
    }

    public static PrintStream output() {
        return output;
    }
}

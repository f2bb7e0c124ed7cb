package unnamed;

/**
 * STAND-IN for the maker's error-reporting service, which can't be had here: reports are sent
 * nowhere. ExitException is the program's own: it ends a run with the exit code it carries.
 */
public class Integrity {

    /** Would send the error to the maker; the stand-in sends nothing. */
    public static void reportError(Throwable error, RuntimeContext context, int code) {
    }

    /** Would wait for reports still being sent; the stand-in has none. */
    public static void finish() {
    }

    /**
     * An Error, so that picocli passes it on unwrapped and Main can end the run with its code.
     */
    public static class ExitException extends Error {
        private final int exitCode;

        public ExitException(int exitCode) {
            super("exit " + exitCode);
            this.exitCode = exitCode;
        }

        public int getExitCode() {
            return exitCode;
        }
    }
}

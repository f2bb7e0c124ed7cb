package unnamed;

/**
 * Process-wide switches of the program.
 */
public class Settings {

    /** Off: this build sends no telemetry (Telemetry is a stand-in). */
    public static boolean telemetryEnabled = false;

    /** Set by the keep command's --debug option. */
    public static boolean debugEnabled = false;

    /**
     * A scope, named after what it covers (a message id), within which the settings may be changed;
     * closing it puts back the values they had when it was opened.
     */
    public static class SettingsScope implements AutoCloseable {
        private final boolean telemetry = telemetryEnabled;
        private final boolean debug = debugEnabled;

        public SettingsScope(String name) {
        }

        @Override
        public void close() {
            telemetryEnabled = telemetry;
            debugEnabled = debug;
        }
    }
}

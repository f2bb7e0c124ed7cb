package unnamed;

/**
 * STAND-IN for the maker's telemetry service, which can't be had here: it sends nothing.
 */
public class Telemetry {

    public static void record(RuntimeContext context, String name, String value) {
    }
}

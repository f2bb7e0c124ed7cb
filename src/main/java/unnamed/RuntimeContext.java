package unnamed;

/**
 * The context of this run of the program, created once in SharedState and handed to whatever
 * reports on the run, such as Telemetry.
 */
public final class RuntimeContext {
}

package unnamed;

/**
 * Marks that start lines of the program's output.
 */
public class Symbols {
    public static final String DEBUG_PREFIX = "[debug]";
}

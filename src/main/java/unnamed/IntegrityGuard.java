package unnamed;

/**
 * Ends the run when one of the program's integrity checks fails, as it does when a part of the
 * program runs without the start-up that Main gives it.
 */
public class IntegrityGuard {

    static final int EXIT_CODE = 3;

    public static void fail(String className) {
        System.err.println("Integrity check failed in " + className + "; start the program through its launcher.");
        throw new Integrity.ExitException(EXIT_CODE);
    }
}

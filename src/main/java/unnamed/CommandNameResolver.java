package unnamed;

import java.nio.file.Paths;
import java.util.Optional;

/**
 * The name the program was started under. The java launcher tells it in the property
 * sun.java.command: for "java -jar dir/chatkeeper.jar keep a b" that is the jar's path followed by
 * the arguments, and the jar's file name without ".jar" is the name. Started from a class, the
 * program has no name of its own and keeps the default.
 */
public class CommandNameResolver {

    public static Optional<String> resolve(String[] args) {
        String command = System.getProperty("sun.java.command");
        if (command == null) { return Optional.empty(); }
        final String arguments = String.join(" ", args);
        if (!arguments.isEmpty() && command.endsWith(" " + arguments)) {
            command = command.substring(0, command.length() - arguments.length() - 1);
        }
        if (!command.toLowerCase().endsWith(".jar")) { return Optional.empty(); }
        final String file = Paths.get(command).getFileName().toString();
        return Optional.of(file.substring(0, file.length() - ".jar".length())).filter(s -> !s.isEmpty());
    }
}

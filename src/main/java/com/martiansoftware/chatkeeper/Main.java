/*
 * Starts the command-line application by choosing between an interactive console session and a
 * picocli command, then exits with the resulting status. With no arguments, or with one argument
 * naming an existing file, it sets a dock icon, forces Jansi ANSI output when a display is
 * present, and passes the file (or null) to ChatFileOpener. Otherwise it prints help for no
 * arguments, -h or --help. Any other arguments are parsed against CmdAll, and a CmdKeep subcommand
 * may first go through a license gate. System properties, console colour and the
 * uncaught-exception handler are all set before any command runs.
 */
package com.martiansoftware.chatkeeper;

import com.martiansoftware.chatkeeper.lib.CmdAll;
import com.martiansoftware.chatkeeper.lib.CmdKeep;
import com.martiansoftware.chatkeeper.lib.LicenseStatus;
import com.martiansoftware.chatkeeper.lib.Messages;
import com.martiansoftware.chatkeeper.lib.SharedState;

import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Taskbar;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

import org.fusesource.jansi.Ansi;
import org.fusesource.jansi.AnsiConsole;

import picocli.CommandLine;

import unnamed.CommandNameResolver;
import unnamed.ChatFileOpener;
import unnamed.ConsoleColor;
import unnamed.IconLoader;
import unnamed.Integrity;
import unnamed.RuntimeContext;
import unnamed.TerminalPatch;
import unnamed.UpdateChecker;

public class Main {

  /**
   * Default program name. main replaces it with whatever CommandNameResolver returns for the
   * arguments, and keeps it in step with the picocli command name.
   */
  public static String commandName = "chatkeeper";

  /**
   * Sets a value only when the property is unset, so a value given with -D on the java command
   * line wins over the default.
   */
  private static void setDefaultProperty(String name, String value) {
    if (System.getProperty(name) == null) {
      System.setProperty(name, value);
    }
  }

  /**
   * Returns false when UpdateChecker reports the app name is not in its URL, when help or version
   * output was requested at the top level or on the subcommand, or when no subcommand was parsed.
   * Otherwise it returns true only when the subcommand's user object is a CmdKeep. For example, a
   * CmdKeep subcommand given its help option returns false at the subcommand check, so help prints
   * without any prompt.
   */
  private static boolean requiresLicenseCheck(CommandLine.ParseResult pr) {
    if (!UpdateChecker.getInstance().isAppNameInUrl()) return false;
    if (pr.isUsageHelpRequested() || pr.isVersionHelpRequested()) return false;
    CommandLine.ParseResult sub = pr.subcommand();
    if ((sub != null) && (sub.isUsageHelpRequested() || sub.isVersionHelpRequested())) return false;
    return (sub != null) && (sub.commandSpec().userObject() instanceof CmdKeep);
  }

  /**
   * Prints the early-access notice to stderr and returns true only when the answer, trimmed and
   * compared ignoring case, is yes. main exits with status 6 when this returns false.
   */
  private static boolean confirmAdventureBuild() {
    System.err.println();
    System.err.println(Ansi.ansi().render("@|bold,yellow This is an Adventure Build of ChatKeeper.|@"));
    System.err.println(Ansi.ansi().render(
        """

            These builds provide early access to new features and improvements before they reach
            official releases, and may contain rough edges, unfinished behavior, or the occasional bug.

            @|bold,green Thank you for being a licensed user and helping shape ChatKeeper's future!|@

            If you encounter anything unexpected, your feedback is incredibly helpful.

            Learn more: %s

            Tip: You can skip this step in the future with the environment setting
                 %s=yes

            Type @|bold yes|@ to continue, or anything else to exit.
            """.formatted("https://software.example/articles/introducing-chatkeeper-adventure-builds.html", "CHATKEEPER_ENABLE_ADVENTURE_BUILDS")
    ));

    // An environment value skips the prompt and is echoed, so the output shows where the answer
    // came from. A value such as " YES " still passes after trimming.
    String input = System.getenv("CHATKEEPER_ENABLE_ADVENTURE_BUILDS");
    if (input == null) {
      // System.console() is null when the process is not attached to an interactive console, for
      // example with piped input, so standard input is read directly instead.
      if (System.console() != null) {
        input = System.console().readLine();
      } else {
        try {
          input = new BufferedReader(new InputStreamReader(System.in)).readLine();
        } catch (IOException e) {
          // if an error occurs reading input, input just won't be "yes"
        }
      }
    } else {
      System.err.format("%s (via %s environment setting)%n", input, "CHATKEEPER_ENABLE_ADVENTURE_BUILDS");
    }
    // A read error, end of input or an unset value all leave input null, which counts as a
    // refusal.
    return (input != null) && input.trim().equalsIgnoreCase("yes");
  }

  /**
   * Shown instead of the prompt to users who are not licensed. main exits with status 2 right
   * after, so this only prints and never reads input.
   */
  private static void showAdventureLicenseInfo() {
    System.err.println();
    System.err.println(Ansi.ansi().render("@|bold,yellow This is an Adventure Build of ChatKeeper.|@"));
    System.err.println(Ansi.ansi().render(
        """

            Adventure Builds are early-access versions with new features and improvements
            before they make it into official releases. @|bold,yellow Adventure Builds are available to
            currently-licensed users|@ as a thank-you for supporting the project.

            Grab a license to unlock this and future Adventure Builds!  Or check out the free trial
            to get a taste of what ChatKeeper can do.

                Learn more: %s
                Free trial: %s
            Grab a license: %s
            """.formatted(
            "https://software.example/articles/introducing-chatkeeper-adventure-builds.html",
            "https://software.example/chatkeeper/download",
            "https://software.example/chatkeeper/buy"
        )
    ));

  }

  /**
   * Sets the icon through java.awt.Taskbar, then again through the macOS Application class found
   * by reflection. Any Throwable is swallowed so startup always continues.
   */
  private static void setDockIcon() {
    try {
      // Each guard returns early instead of throwing, so platforms without taskbar icon support
      // simply get no icon.
      if (!Taskbar.isTaskbarSupported()) return;
      Taskbar taskbar = Taskbar.getTaskbar();
      if (!taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) return;
      // A null icon skips both setters.
      Image icon = IconLoader.loadIcon();
      if (icon != null) {
        taskbar.setIconImage(icon);
        // Looked up by name so the code compiles everywhere. Where the class does not exist,
        // Class.forName throws, the catch ignores it, and the Taskbar icon set just above stays in
        // place.
        Class<?> appClass = Class.forName("com.apple.eawt.Application");
        Object instance = appClass.getMethod("getApplication").invoke(null);
        appClass.getMethod("setDockIconImage", Image.class).invoke(instance, icon);
      }
    } catch (Throwable ignored) {
      // whatever we do here shouldn't throw exceptions on main(),
      // so we'll just quietly not do it and let the app run
    }
  }

  /**
   * Order matters here: properties and Jansi setup come before any output, and the exception
   * handler is installed before SharedState is touched. Every normal path ends in System.exit, so
   * the JVM stops even if other threads are still running.
   */
  public static void main(String[] args) throws IOException {

    // the next two are used by macOS to identify the application on the menu bar
    setDefaultProperty("apple.awt.application.name", "ChatKeeper");
    setDefaultProperty("com.apple.mrj.application.apple.menu.about.name", "ChatKeeper");

    // Captured before AnsiConsole.systemInstall replaces System.err, so the exception handler
    // prints to the original stream.
    PrintStream err = System.err;

    // no arguments, or a single argument naming an existing file, sets up the console
    boolean setupConsole = false;
    Path chatFile = null;
    // Examples: no arguments sets setupConsole; a single argument that names an existing file also
    // stores its path; two or more arguments always go to the command parser.
    if (args.length == 0) {
      setupConsole = true;
    } else if (args.length == 1) {
      // A single argument that is not an existing file, or not a path at all on this platform,
      // falls through to the command parser as an ordinary argument.
      try {
        // Paths.get throws InvalidPathException for strings the platform rejects, such as one
        // containing a NUL character.
        Path possiblePath = Paths.get(args[0]);
        if (Files.exists(possiblePath)) {
          chatFile = possiblePath;
          setupConsole = true;
        }
      } catch (InvalidPathException notAPath) {
        // left to the command parser
      }
    }

    if (setupConsole) {
      setDockIcon();

      // In a headless JVM setupConsole is cleared, sending the run to the command path; with zero
      // arguments that prints usage and exits 0. jansi.mode is set here because Jansi reads it
      // when systemInstall runs below.
      if (!GraphicsEnvironment.isHeadless()) {
        System.setProperty("jansi.mode", "force");
      } else {
        setupConsole = false;
      }
    }

    // Installed on every run. TerminalPatch is added only in console mode, after Jansi has wrapped
    // the streams.
    AnsiConsole.systemInstall();
    if (setupConsole) TerminalPatch.install();

    // Colour is enabled only when the environment variable named by the lambda's result holds
    // true, ignoring case; any other value, or no value, leaves it disabled. The lambda turns its
    // string argument into that variable name.
    ConsoleColor.setEnabled("true".equalsIgnoreCase(System.getenv(((Function<String, String>) key -> {
      // Returns early for an empty key so the byte indexing below never runs on an empty array.
      if (key.isEmpty()) {
        return "";
      }
      StringBuilder padded = new StringBuilder(key);
      // Repeats the key cyclically up to 29 characters, so every fixed offset up to 28 below is in
      // range. For a 10-character key, position 10 copies character 0, position 11 copies
      // character 1, and so on.
      for (int n = key.length(); n < 29; n++) {
        padded.append(key.charAt(n % key.length()));
      }
      byte[] bytes = padded.toString().getBytes(StandardCharsets.UTF_8);
      byte[] out = new byte[16];
      int pos = 0;
      // The padded bytes number at least 29, so limit is 16 and all sixteen blocks run and fill
      // out completely.
      int limit = Math.min(bytes.length, out.length);
      if (pos < limit) {
        // Each block reads two fixed offsets, reduces them modulo the array length to pick two
        // more bytes, and mixes those with XOR, rotation and addition into one output byte.
        // Precedence matters: + binds tighter than &, so 200 + 212 & 0xff is 412 & 0xff, which is
        // 156; & also binds tighter than ^.
        int left = (bytes[5] & 0xff) + 212 & 0xff;
        int right = bytes[7] & 0xff ^ 0xa6;
        int leftIdx = left % bytes.length;
        int rightIdx = right % bytes.length;
        // rotateLeft works on 32 bits, so the mask keeps only the low byte. For 0x81 rotated by 5,
        // the 32-bit result is 0x1020 and 0x20 is kept.
        int mixed = (bytes[leftIdx] & 0xff ^ 0xbd) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 5) & 0xff) + 49 & 0xff;
        out[pos++] = (byte) mixed;
      }
      if (pos < limit) {
        int left = (bytes[10] & 0xff) + 55 & 0xff;
        int right = bytes[22] & 0xff ^ 0xbc;
        int leftIdx = left % bytes.length;
        int rightIdx = right % bytes.length;
        int mixed = (bytes[leftIdx] & 0xff ^ 0xe2) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 6) & 0xff) + 225 & 0xff;
        out[pos++] = (byte) mixed;
      }
      if (pos < limit) {
        int left = (bytes[3] & 0xff) + 97 & 0xff;
        int right = bytes[23] & 0xff ^ 0xec;
        int leftIdx = left % bytes.length;
        int rightIdx = right % bytes.length;
        int mixed = (bytes[leftIdx] & 0xff ^ 0x5d) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 2) & 0xff) + 32 & 0xff;
        out[pos++] = (byte) mixed;
      }
      if (pos < limit) {
        int left = (bytes[5] & 0xff) + 123 & 0xff;
        int right = bytes[23] & 0xff ^ 0x7b;
        int leftIdx = left % bytes.length;
        int rightIdx = right % bytes.length;
        int mixed = (bytes[leftIdx] & 0xff ^ 0x8a) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 6) & 0xff) + 127 & 0xff;
        out[pos++] = (byte) mixed;
      }
      if (pos < limit) {
        int left = (bytes[17] & 0xff) + 119 & 0xff;
        int right = bytes[1] & 0xff ^ 0xd4;
        int leftIdx = left % bytes.length;
        int rightIdx = right % bytes.length;
        int mixed = (bytes[leftIdx] & 0xff ^ 0xd9) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 1) & 0xff) + 43 & 0xff;
        out[pos++] = (byte) mixed;
      }
      if (pos < limit) {
        int left = (bytes[22] & 0xff) + 146 & 0xff;
        int right = bytes[26] & 0xff ^ 0x7a;
        int leftIdx = left % bytes.length;
        int rightIdx = right % bytes.length;
        // A rotation of 0 leaves the byte unchanged, so this block only XORs and adds.
        int mixed = (bytes[leftIdx] & 0xff ^ 0x6c) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 0) & 0xff) + 214 & 0xff;
        out[pos++] = (byte) mixed;
      }
      if (pos < limit) {
        int left = (bytes[12] & 0xff) + 213 & 0xff;
        int right = bytes[20] & 0xff ^ 0x90;
        int leftIdx = left % bytes.length;
        int rightIdx = right % bytes.length;
        int mixed = (bytes[leftIdx] & 0xff ^ 0x6f) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 4) & 0xff) + 14 & 0xff;
        out[pos++] = (byte) mixed;
      }
      if (pos < limit) {
        int left = (bytes[25] & 0xff) + 169 & 0xff;
        int right = bytes[15] & 0xff ^ 0xda;
        int leftIdx = left % bytes.length;
        int rightIdx = right % bytes.length;
        int mixed = (bytes[leftIdx] & 0xff ^ 0x2c) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 5) & 0xff) + 240 & 0xff;
        out[pos++] = (byte) mixed;
      }
      if (pos < limit) {
        int left = (bytes[0] & 0xff) + 85 & 0xff;
        int right = bytes[15] & 0xff ^ 0xd6;
        int leftIdx = left % bytes.length;
        int rightIdx = right % bytes.length;
        int mixed = (bytes[leftIdx] & 0xff ^ 0x3d) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 4) & 0xff) + 152 & 0xff;
        out[pos++] = (byte) mixed;
      }
      if (pos < limit) {
        int left = (bytes[27] & 0xff) + 157 & 0xff;
        int right = bytes[0] & 0xff ^ 0x52;
        int leftIdx = left % bytes.length;
        int rightIdx = right % bytes.length;
        int mixed = (bytes[leftIdx] & 0xff ^ 0x12) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 1) & 0xff) + 111 & 0xff;
        out[pos++] = (byte) mixed;
      }
      if (pos < limit) {
        int left = (bytes[20] & 0xff) + 241 & 0xff;
        int right = bytes[7] & 0xff ^ 0xeb;
        int leftIdx = left % bytes.length;
        int rightIdx = right % bytes.length;
        int mixed = (bytes[leftIdx] & 0xff ^ 0xe4) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 1) & 0xff) + 24 & 0xff;
        out[pos++] = (byte) mixed;
      }
      if (pos < limit) {
        int left = (bytes[4] & 0xff) + 167 & 0xff;
        int right = bytes[11] & 0xff ^ 0x96;
        int leftIdx = left % bytes.length;
        int rightIdx = right % bytes.length;
        int mixed = (bytes[leftIdx] & 0xff ^ 0x8c) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 6) & 0xff) + 113 & 0xff;
        out[pos++] = (byte) mixed;
      }
      if (pos < limit) {
        int left = (bytes[28] & 0xff) + 10 & 0xff;
        int right = bytes[7] & 0xff ^ 0x7f;
        int leftIdx = left % bytes.length;
        int rightIdx = right % bytes.length;
        int mixed = (bytes[leftIdx] & 0xff ^ 0xe9) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 6) & 0xff) + 217 & 0xff;
        out[pos++] = (byte) mixed;
      }
      if (pos < limit) {
        int left = (bytes[20] & 0xff) + 252 & 0xff;
        int right = bytes[4] & 0xff ^ 0xd2;
        int leftIdx = left % bytes.length;
        int rightIdx = right % bytes.length;
        int mixed = (bytes[leftIdx] & 0xff ^ 0x29) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 6) & 0xff) + 157 & 0xff;
        out[pos++] = (byte) mixed;
      }
      if (pos < limit) {
        int left = (bytes[28] & 0xff) + 72 & 0xff;
        int right = bytes[17] & 0xff ^ 0xcb;
        int leftIdx = left % bytes.length;
        int rightIdx = right % bytes.length;
        int mixed = (bytes[leftIdx] & 0xff ^ 0x46) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 4) & 0xff) + 129 & 0xff;
        out[pos++] = (byte) mixed;
      }
      if (pos < limit) {
        int left = (bytes[23] & 0xff) + 197 & 0xff;
        int right = bytes[13] & 0xff ^ 0x41;
        int leftIdx = left % bytes.length;
        int rightIdx = right % bytes.length;
        int mixed = (bytes[leftIdx] & 0xff ^ 0xe9) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 7) & 0xff) + 14 & 0xff;
        out[pos++] = (byte) mixed;
      }
      // Decoded as UTF-8, so any byte that is not part of a valid sequence becomes a replacement
      // character.
      return new String(out, StandardCharsets.UTF_8);
    }).apply("CHATKEEPER_DISABLE_ANSI_COLOR"))));
    // Runs after systemInstall, so ConsoleColor writes to the Jansi-wrapped System.out.
    ConsoleColor.setOutput(System.out);

    // Stores a fresh random value under a property whose name the lambda computes by the same
    // scheme, padding to 15 characters and producing 7 bytes. %016x gives 16 zero-padded hex
    // digits, so 255 becomes 00000000000000ff and negative numbers print in two's complement.
    System.setProperty(((Function<String, String>) key -> {
      if (key.isEmpty()) {
        return "";
      }
      StringBuilder padded = new StringBuilder(key);
      // The argument here is already 15 characters, so this loop adds nothing; limit becomes 7 and
      // all seven blocks run.
      for (int n = key.length(); n < 15; n++) {
        padded.append(key.charAt(n % key.length()));
      }
      byte[] bytes = padded.toString().getBytes(StandardCharsets.UTF_8);
      byte[] out = new byte[7];
      int pos = 0;
      int limit = Math.min(bytes.length, out.length);
      if (pos < limit) {
        int left = (bytes[9] & 0xff) + 85 & 0xff;
        int right = bytes[13] & 0xff ^ 0xc0;
        int leftIdx = left % bytes.length;
        int rightIdx = right % bytes.length;
        int mixed = (bytes[leftIdx] & 0xff ^ 0xab) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 3) & 0xff) + 46 & 0xff;
        out[pos++] = (byte) mixed;
      }
      if (pos < limit) {
        int left = (bytes[9] & 0xff) + 47 & 0xff;
        int right = bytes[3] & 0xff ^ 0x3e;
        int leftIdx = left % bytes.length;
        int rightIdx = right % bytes.length;
        int mixed = (bytes[leftIdx] & 0xff ^ 0x58) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 1) & 0xff) + 222 & 0xff;
        out[pos++] = (byte) mixed;
      }
      if (pos < limit) {
        int left = (bytes[8] & 0xff) + 11 & 0xff;
        int right = bytes[12] & 0xff ^ 0xe5;
        int leftIdx = left % bytes.length;
        int rightIdx = right % bytes.length;
        int mixed = (bytes[leftIdx] & 0xff ^ 0xf0) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 5) & 0xff) + 65 & 0xff;
        out[pos++] = (byte) mixed;
      }
      if (pos < limit) {
        int left = (bytes[5] & 0xff) + 9 & 0xff;
        int right = bytes[10] & 0xff ^ 0x3d;
        int leftIdx = left % bytes.length;
        int rightIdx = right % bytes.length;
        // Rotation 0 again, so only the XOR and addition change this byte.
        int mixed = (bytes[leftIdx] & 0xff ^ 0xd8) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 0) & 0xff) + 61 & 0xff;
        out[pos++] = (byte) mixed;
      }
      if (pos < limit) {
        int left = (bytes[11] & 0xff) + 236 & 0xff;
        int right = bytes[8] & 0xff ^ 0x81;
        int leftIdx = left % bytes.length;
        int rightIdx = right % bytes.length;
        int mixed = (bytes[leftIdx] & 0xff ^ 0xf2) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 4) & 0xff) + 105 & 0xff;
        out[pos++] = (byte) mixed;
      }
      if (pos < limit) {
        int left = (bytes[2] & 0xff) + 157 & 0xff;
        int right = bytes[13] & 0xff ^ 0xa2;
        int leftIdx = left % bytes.length;
        int rightIdx = right % bytes.length;
        int mixed = (bytes[leftIdx] & 0xff ^ 0xd5) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 1) & 0xff) + 238 & 0xff;
        out[pos++] = (byte) mixed;
      }
      if (pos < limit) {
        int left = (bytes[3] & 0xff) + 44 & 0xff;
        int right = bytes[2] & 0xff ^ 0x40;
        int leftIdx = left % bytes.length;
        int rightIdx = right % bytes.length;
        int mixed = (bytes[leftIdx] & 0xff ^ 0xc4) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 5) & 0xff) + 228 & 0xff;
        out[pos++] = (byte) mixed;
      }
      return new String(out, StandardCharsets.UTF_8);
    }).apply("initializing..."), "%016x".formatted(ThreadLocalRandom.current().nextLong()));

    // Installed before SharedState is read, so a failure during its initialization on the main
    // thread also reaches this handler. The trace is printed first, so it still appears if
    // Integrity.reportError throws.
    Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
      // always print the trace, no matter what else goes wrong
      ex.printStackTrace(err);
      Integrity.reportError(ex, null, 5);
    });

    // reading the field forces the shared state to be initialized now
    RuntimeContext rtc = SharedState.runtimeContext;

    if (setupConsole) {
      // chatFile is null when no argument was given.
      ChatFileOpener.open(chatFile);
    } else {
      // Zero arguments reach this point only in a headless JVM; help is handled here without
      // building the picocli command.
      if ((args.length == 0) || args[0].equals("-h") || args[0].equals("--help")) {
        System.out.print(Ansi.ansi().render(Messages.usageText()));
        System.exit(0);
      } else {
        // CmdAll is the root command; the license gate recognizes a CmdKeep subcommand through the
        // parse result's user objects.
        CommandLine commandLine = new CommandLine(new CmdAll());

        // rename the command based on how it was invoked
        CommandNameResolver.resolve(args).ifPresent(s -> {
          // The picocli name, used in help and error text, and the static commandName change
          // together. When resolve returns empty, both keep their defaults.
          commandLine.setCommandName(s);
          commandName = s;
        });

        try {
          CommandLine.ParseResult parseResult;
          try {
            // Parsing is separate from execution so the license gate can inspect the result before
            // any command runs.
            parseResult = commandLine.parseArgs(args);
          } catch (CommandLine.ParameterException pe) {
            // On a parse error, execute parses again, lets picocli report the error and return its
            // exit code, and skips the license gate.
            int exitCode = commandLine.execute(args);
            Integrity.finish();
            System.exit(exitCode);
            // Never reached after System.exit, but it lets the compiler treat parseResult as
            // definitely assigned below.
            return;
          }

          // Licensed users must still confirm, and main exits 6 if they decline; unlicensed users
          // see the info and main exits 2. Either way this happens before the command runs.
          if (requiresLicenseCheck(parseResult)) {
            if (LicenseStatus.getInstance().isLicensed()) {
              if (!confirmAdventureBuild()) System.exit(6);
            } else {
              showAdventureLicenseInfo();
              System.exit(2);
            }
          }

          // Runs the parsed result with the configured execution strategy, so the arguments are
          // not parsed a second time. Integrity.finish runs before exit whether the code is zero
          // or not.
          int code = commandLine.getExecutionStrategy().execute(parseResult);
          Integrity.finish();
          System.exit(code);
        } catch (Integrity.ExitException e) {
          // An Integrity.ExitException supplies its own status, and this path exits without
          // calling Integrity.finish.
          System.exit(e.getExitCode());
        }
      }
    }
  }

}

package com.martiansoftware.chatkeeper.lib;

import org.fusesource.jansi.Ansi;

import unnamed.ConsoleColor;

/**
 * Tells the user how a run goes: progress on the program's output, warnings and errors on the
 * error stream.
 */
public class Reporter {

    public void info(String format, Object... args) {
        ConsoleColor.output().println(format.formatted(args));
    }

    public void warn(String format, Object... args) {
        System.err.println(Ansi.ansi().render("@|yellow Warning:|@ ").a(format.formatted(args)));
    }

    public void error(String format, Object... args) {
        System.err.println(Ansi.ansi().render("@|bold,red Error:|@ ").a(format.formatted(args)));
    }
}

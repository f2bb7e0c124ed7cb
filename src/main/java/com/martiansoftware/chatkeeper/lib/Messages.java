package com.martiansoftware.chatkeeper.lib;

import picocli.CommandLine;

/**
 * Texts the program shows, in jansi's markup.
 */
public class Messages {

    /** The usage of the program and of each of its commands. */
    public static String usageText() {
        final CommandLine commandLine = new CommandLine(new CmdAll());
        final StringBuilder text = new StringBuilder("@|bold ChatKeeper|@ turns a ChatGPT export into Markdown files.%n%n".formatted());
        text.append(commandLine.getUsageMessage(CommandLine.Help.Ansi.OFF));
        commandLine.getSubcommands().values().forEach(sub -> text.append("%n".formatted()).append(sub.getUsageMessage(CommandLine.Help.Ansi.OFF)));
        return text.toString();
    }
}

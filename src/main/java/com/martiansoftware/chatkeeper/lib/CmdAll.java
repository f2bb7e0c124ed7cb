package com.martiansoftware.chatkeeper.lib;

import picocli.CommandLine.Command;
import picocli.CommandLine.ScopeType;

/**
 * The top command; its help and version options are inherited by every subcommand.
 */
@Command(name = "chatkeeper", scope = ScopeType.INHERIT, mixinStandardHelpOptions = true,
        version = "ChatKeeper 1.0.0",
        description = "Keeps your ChatGPT conversations as Markdown files.",
        subcommands = {CmdKeep.class})
public class CmdAll {
}

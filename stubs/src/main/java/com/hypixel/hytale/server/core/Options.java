// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.server.core;

import java.nio.file.Path;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;
import joptsimple.util.PathConverter;

/** The server's command line. */
public final class Options {

    private static final OptionParser PARSER = new OptionParser();
    public static final OptionSpec<Path> ASSET_DIRECTORY = PARSER.accepts("assets", "Directory of the server's assets")
            .withRequiredArg().withValuesConvertedBy(new PathConverter()).defaultsTo(Path.of("assets"));
    public static final OptionSpec<Path> MODS_DIRECTORY = PARSER.accepts("mods", "Directory of the plug-in jars")
            .withRequiredArg().withValuesConvertedBy(new PathConverter()).defaultsTo(Path.of("mods"));

    private static volatile OptionSet optionSet;

    private Options() {
    }

    public static OptionSet parse(String... args) {
        optionSet = PARSER.parse(args);
        return optionSet;
    }

    public static OptionSet getOptionSet() {
        return optionSet;
    }
}

// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.function.Consumer;

/** A plug-in's log: each entry goes to the server's output as one line, with the cause's stack trace. */
public final class HytaleLogger {

    private final String name;
    private final Consumer<String> sink;

    public HytaleLogger(String name, Consumer<String> sink) {
        this.name = name;
        this.sink = sink;
    }

    public Api atInfo() {
        return new Api("INFO");
    }

    public Api atWarning() {
        return new Api("WARN");
    }

    public Api atSevere() {
        return new Api("SEVERE");
    }

    public final class Api {
        private final String level;
        private Throwable cause;

        private Api(String level) {
            this.level = level;
        }

        public Api withCause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        public void log(String message) {
            String line = "[" + level + "] [" + name + "] " + message;
            if (cause != null) {
                StringWriter trace = new StringWriter();
                cause.printStackTrace(new PrintWriter(trace));
                line += System.lineSeparator() + trace.toString().stripTrailing();
            }
            sink.accept(line);
        }
    }
}

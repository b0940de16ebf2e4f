package com.zalderel.MusicMenu;

import static org.junit.jupiter.api.Assertions.fail;

import com.hypixel.hytale.server.core.StandInServer;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * The stand-in server with this plug-in loaded from the build's classes, as the host loads a jar,
 * and the stubs' asset directory. Lines typed here act as the players; what they receive is kept.
 */
final class ServerHarness implements AutoCloseable {

    final List<String> lines = new CopyOnWriteArrayList<>();
    private final StandInServer server;

    ServerHarness(Path dataParent) throws Exception {
        server = new StandInServer(lines::add, "--assets", "../stubs/assets");
        Path classes = Path.of(MusicMenuPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        server.plugins().load(classes, MusicMenuPlugin.class.getClassLoader(), dataParent);
        server.start();
    }

    /** Runs typed lines; returns the index of the first line printed after them. */
    int type(String... inputs) throws InterruptedException {
        int mark = lines.size();
        for (String input : inputs) server.handle(input);
        return mark;
    }

    /** Waits for a printed line, from index from on, that matches the pattern. */
    String await(int from, String regex) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        for (int i = 0; i < 100; i++) {
            for (String line : lines.subList(Math.min(from, lines.size()), lines.size())) {
                if (pattern.matcher(line).find()) return line;
            }
            Thread.sleep(50L);
        }
        return fail("no line matching " + regex + " in " + lines.subList(Math.min(from, lines.size()), lines.size()));
    }

    /** Waits until the player has a page open whose title or labels show the text. */
    void awaitPage(String shown) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            int mark = type("page");
            if (lines.subList(mark, lines.size()).stream().anyMatch(l -> l.contains(shown) && !l.startsWith("error"))) return;
            Thread.sleep(50L);
        }
        fail("no page showing " + shown);
    }

    /** The acting player's page line for an element, as printed by "page". */
    String element(String player, String id) throws InterruptedException {
        int mark = type("page");
        return lines.subList(mark, lines.size()).stream()
                .filter(l -> l.startsWith(player + "   " + id + " "))
                .findFirst().orElseGet(() -> fail("no element " + id + " on " + player + "'s page"));
    }

    boolean printedAfter(int from, String regex) {
        Pattern pattern = Pattern.compile(regex);
        return lines.subList(from, lines.size()).stream().anyMatch(l -> pattern.matcher(l).find());
    }

    @Override
    public void close() {
        server.stop();
    }
}

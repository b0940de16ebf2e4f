package com.zalderel.MusicMenu;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.hypixel.hytale.server.core.StandInServer;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * The stand-in server with this plug-in loaded from the build's classes, as the host loads a jar,
 * and the stubs' asset directory. Lines typed here act as the players; what they receive is kept.
 */
final class ServerHarness implements AutoCloseable {

    final List<String> lines = new CopyOnWriteArrayList<>();
    /** When each line was printed, in System.nanoTime. */
    final List<Long> times = new ArrayList<>();
    private final StandInServer server;

    ServerHarness(Path dataParent) throws Exception {
        this(dataParent, Path.of("../stubs/assets"));
    }

    ServerHarness(Path dataParent, Path assets) throws Exception {
        server = new StandInServer(this::print, "--assets", assets.toString());
        Path classes = Path.of(MusicMenuPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        server.plugins().load(classes, MusicMenuPlugin.class.getClassLoader(), dataParent);
        server.start();
    }

    private synchronized void print(String line) {
        times.add(System.nanoTime());
        lines.add(line);
    }

    /** When the lines from index from on that match the pattern were printed, in milliseconds. */
    synchronized List<Double> timesOf(int from, String regex) {
        Pattern pattern = Pattern.compile(regex);
        List<Double> found = new ArrayList<>();
        for (int i = from; i < lines.size(); i++) {
            if (pattern.matcher(lines.get(i)).find()) found.add(times.get(i) / 1e6);
        }
        return found;
    }

    /** The plug-in's service, as the interaction holds it. */
    MusicBlockService service() throws ReflectiveOperationException {
        Field field = OpenMusicMixerInteraction.class.getDeclaredField("service");
        field.setAccessible(true);
        return (MusicBlockService) field.get(null);
    }

    Player player(String name) {
        for (PlayerRef ref : world().getPlayerRefs()) {
            if (ref.getUsername().equals(name)) return ref.getReference().getStore().getComponent(ref.getReference(), Player.getComponentType());
        }
        return fail("no player " + name);
    }

    World world() {
        return Universe.get().getWorld("default");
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

    void assertShows(String id, String fragment) throws InterruptedException {
        String line = element("Player1", id);
        assertTrue(line.contains(fragment), line);
    }

    /** Player1's open page as printed by "page", one element a line. */
    String pageText() throws InterruptedException {
        int mark = type("page");
        return String.join("\n", lines.subList(mark, lines.size()));
    }

    /** The texts of a slot's 16 step buttons, such as "*...*..." */
    String steps(int slot) throws InterruptedException {
        String page = pageText();
        StringBuilder steps = new StringBuilder();
        for (int s = 1; s <= 16; s++) {
            String id = String.format("Ch%dB%02d custom-button \"", slot, s);
            int at = page.indexOf(id);
            steps.append(at < 0 ? '?' : page.charAt(at + id.length()));
        }
        return steps.toString();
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

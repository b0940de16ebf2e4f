// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.server.core;

import com.google.gson.Gson;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.math.vector.Vector3i;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.AssetMap;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomPage;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * A stand-in host for trying plug-ins: one world, "default", with one player who has joined it.
 * Typed lines act as the players (see the README); each runs on the world thread, and what the
 * players receive and the plug-ins log is printed.
 */
public final class StandInServer {

    private static final Vector3d SPAWN = new Vector3d(0.5, 64.0, 0.5);

    private final Consumer<String> out;
    private final World world;
    private final CommandRegistry commands = new CommandRegistry();
    private final PluginManager pluginManager;
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final CommandSender console;
    private volatile Player acting;

    public StandInServer(Consumer<String> out, String... args) {
        this.out = out;
        Options.parse(args);
        this.console = message -> out.accept("console chat: " + message.getRawText());
        this.pluginManager = new PluginManager(commands, out);
        this.world = new World("default", out);
        Universe.start().addWorld(world);
        this.acting = join("Player1");
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(line -> {
            synchronized (System.out) {
                System.out.println(line);
            }
        }, args);
        server.plugins().loadJars(Options.getOptionSet().valueOf(Options.MODS_DIRECTORY));
        server.start();
        boolean echo = System.console() == null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (echo && !line.isBlank()) server.out.accept("> " + line);
                if (!server.handle(line)) break;
            }
        }
        server.stop();
        System.exit(0);
    }

    public PluginManager plugins() {
        return pluginManager;
    }

    /** Loads the assets of the asset directory and of the plug-ins' packs, then sets the plug-ins up. */
    public void start() throws IOException {
        SoundEvent.getAssetMap().clear();
        BlockType.getAssetMap().clear();
        loadAssets(Options.getOptionSet().valueOf(Options.ASSET_DIRECTORY));
        for (Path pack : pluginManager.assetPacks()) loadAssets(pack);
        out.accept("[INFO] [Assets] " + SoundEvent.getAssetMap().getAssetMap().size() + " sound events, "
                + BlockType.getAssetMap().getAssetMap().size() + " block types");
        pluginManager.setupAll();
    }

    public void stop() {
        pluginManager.shutdownAll();
        Universe.get().shutdown();
        out.accept("[INFO] Server stopped.");
    }

    private void loadAssets(Path root) throws IOException {
        loadFolder(root.resolve("SoundEvents"), SoundEvent.class, SoundEvent.getAssetMap(), SoundEvent::setId);
        loadFolder(root.resolve("BlockTypes"), BlockType.class, BlockType.getAssetMap(), BlockType::setId);
    }

    /** Each file NAME.json in the folder is the asset with id NAME. */
    private static <T> void loadFolder(Path folder, Class<T> type, AssetMap<T> assets, BiConsumer<T, String> setId)
            throws IOException {
        if (!Files.isDirectory(folder)) return;
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                String name = file.getFileName().toString();
                String id = name.substring(0, name.length() - ".json".length());
                try (Reader reader = Files.newBufferedReader(file)) {
                    T asset = new Gson().fromJson(reader, type);
                    setId.accept(asset, id);
                    assets.put(id, asset);
                }
            }
        }
    }

    private Player join(String name) {
        Store<EntityStore> store = world.getEntityStore().getStore();
        Ref<EntityStore> ref = store.addEntity();
        PacketHandler connection = new PacketHandler(name, out);
        UUID uuid = UUID.nameUUIDFromBytes(("player:" + name).getBytes(StandardCharsets.UTF_8));
        PlayerRef playerRef = new PlayerRef(uuid, name, ref, connection);
        Player player = new Player(name, world, ref, connection, SPAWN);
        store.putComponent(ref, Player.getComponentType(), player);
        store.putComponent(ref, Universe.get().getPlayerRefComponentType(), playerRef);
        world.addPlayer(playerRef);
        players.put(name, player);
        return player;
    }

    /** Handles one typed line; returns false once the server should stop. */
    public boolean handle(String line) throws InterruptedException {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) return true;
        String[] words = trimmed.split("\\s+", 2);
        switch (words[0]) {
            case "stop":
                return false;
            case "wait":
                try {
                    Thread.sleep(Long.parseLong(words.length > 1 ? words[1].trim() : ""));
                } catch (NumberFormatException ex) {
                    out.accept("error: usage: wait MS");
                }
                return true;
            default:
                world.executeAndWait(() -> {
                    try {
                        String error = run(words[0], words.length > 1 ? words[1].trim() : "");
                        if (error != null) out.accept("error: " + error);
                    } catch (RuntimeException ex) {
                        out.accept("error: " + ex);
                    }
                });
                world.awaitQuiet();
                return true;
        }
    }

    /** Runs one action on the world thread; returns an error, or null. */
    private String run(String action, String rest) {
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        Player player = acting;
        PageManager pages = player.getPageManager();
        CustomPage page = pages.getCustomPage();
        if (action.startsWith("/")) {
            commands.dispatch(player, trimSlash(action + " " + rest));
            return null;
        }
        switch (action) {
            case "console":
                if (!rest.startsWith("/")) return "usage: console /COMMAND";
                commands.dispatch(console, trimSlash(rest));
                return null;
            case "join":
                if (args.length != 1) return "usage: join NAME";
                if (players.containsKey(args[0])) return args[0] + " is already here";
                join(args[0]);
                out.accept(args[0] + " joined " + world.getName());
                return null;
            case "as":
            case "op":
            case "deop":
                Player named = args.length == 1 ? players.get(args[0]) : null;
                if (named == null) return "no player named " + rest;
                if (action.equals("as")) acting = named;
                else named.setOperator(action.equals("op"));
                out.accept(action + " " + named.getDisplayName());
                return null;
            case "tp":
                if (args.length != 3) return "usage: tp X Y Z";
                player.getTransformComponent().setPosition(
                        new Vector3d(Double.parseDouble(args[0]), Double.parseDouble(args[1]), Double.parseDouble(args[2])));
                return null;
            case "setblock":
                if (args.length != 4) return "usage: setblock X Y Z BLOCKTYPE";
                BlockType type = BlockType.getAssetMap().getAsset(args[3]);
                if (type == null) return "unknown block type " + args[3];
                world.setBlockType(position(args), type);
                return null;
            case "use":
                if (args.length != 3) return "usage: use X Y Z";
                return use(player, position(args));
            case "page":
                if (page == null) return player.getDisplayName() + " has no page open";
                for (String shown : page.describe()) out.accept(player.getDisplayName() + " " + shown);
                return null;
            case "click":
                return page == null ? "no page open" : args.length != 1 ? "usage: click ID" : page.click(args[0]);
            case "type":
                String[] idAndText = rest.split("\\s+", 2);
                if (page == null) return "no page open";
                return page.type(idAndText[0], idAndText.length > 1 ? idAndText[1] : "");
            case "slide":
                if (page == null) return "no page open";
                return args.length != 2 ? "usage: slide ID N" : page.slide(args[0], Double.parseDouble(args[1]));
            case "esc":
                if (page == null) return "no page open";
                if (!page.dismissable()) return "this page cannot be dismissed";
                pages.closeCustomPage(page);
                return null;
            default:
                return "unknown input: " + action + " (try /COMMAND, console, join, as, op, deop, tp, setblock, use, "
                        + "page, click, type, slide, esc, wait, stop)";
        }
    }

    /** The player presses use on a block: the block type's use interaction runs. */
    private String use(Player player, Vector3i at) {
        BlockType block = world.getBlockType(at);
        if (block == null) return "there is no block at " + at.getX() + " " + at.getY() + " " + at.getZ();
        String interactionName = block.getInteraction(InteractionType.Use);
        Interaction interaction = Interaction.CODEC.create(interactionName);
        if (!(interaction instanceof SimpleInstantInteraction instant)) {
            return block.getId() + " has no registered use interaction (" + interactionName + ")";
        }
        instant.firstRun(InteractionType.Use,
                new InteractionContext(player.getReference(), new BlockPosition(at.getX(), at.getY(), at.getZ())),
                new CooldownHandler());
        return null;
    }

    private static Vector3i position(String[] args) {
        return new Vector3i(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
    }

    private static String trimSlash(String command) {
        return command.trim().substring(1);
    }
}

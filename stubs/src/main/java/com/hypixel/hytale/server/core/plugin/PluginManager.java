// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Loads plug-ins by the manifest.json at the root of each jar, each through its own class loader,
 * with its data directory beside the jar.
 */
public final class PluginManager {

    private final CommandRegistry commandRegistry;
    private final Consumer<String> log;
    private final List<Loaded> plugins = new ArrayList<>();

    public PluginManager(CommandRegistry commandRegistry, Consumer<String> log) {
        this.commandRegistry = commandRegistry;
        this.log = log;
    }

    public void loadJars(Path modsDirectory) throws IOException {
        if (!Files.isDirectory(modsDirectory)) return;
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(modsDirectory, "*.jar")) {
            for (Path jar : jars) {
                Path root = FileSystems.newFileSystem(jar).getPath("/");
                if (!Files.exists(root.resolve("manifest.json"))) continue;
                ClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, PluginManager.class.getClassLoader());
                load(root, loader, modsDirectory);
            }
        }
    }

    /**
     * Loads the plug-in whose files, manifest.json among them, lie under root. Its data directory
     * is GROUP_NAME under dataParent.
     */
    public void load(Path root, ClassLoader loader, Path dataParent) throws IOException {
        Manifest manifest;
        try (Reader reader = Files.newBufferedReader(root.resolve("manifest.json"))) {
            manifest = new Gson().fromJson(reader, Manifest.class);
        }
        plugins.add(new Loaded(manifest, root, loader, dataParent.resolve(manifest.group + "_" + manifest.name)));
        log.accept("[INFO] [PluginManager] Loaded " + manifest.group + ":" + manifest.name + " " + manifest.version);
    }

    /** The roots of the loaded plug-ins that include an asset pack. */
    public List<Path> assetPacks() {
        List<Path> packs = new ArrayList<>();
        for (Loaded plugin : plugins) if (plugin.manifest.includesAssetPack) packs.add(plugin.root);
        return packs;
    }

    public void setupAll() {
        for (Loaded plugin : plugins) {
            try {
                Class<?> main = Class.forName(plugin.manifest.main, true, plugin.loader);
                HytaleLogger logger = new HytaleLogger(plugin.manifest.name, log);
                plugin.instance = (JavaPlugin) main.getConstructor(JavaPluginInit.class)
                        .newInstance(new JavaPluginInit(plugin.dataDirectory, logger, commandRegistry));
                plugin.instance.setup();
            } catch (ReflectiveOperationException | RuntimeException ex) {
                log.accept("[SEVERE] [PluginManager] Failed to set up " + plugin.manifest.name + ": " + ex);
            }
        }
    }

    public void shutdownAll() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            JavaPlugin instance = plugins.get(i).instance;
            if (instance != null) instance.shutdown();
        }
    }

    private static final class Manifest {
        @SerializedName("Group")
        String group;
        @SerializedName("Name")
        String name;
        @SerializedName("Version")
        String version;
        @SerializedName("Main")
        String main;
        @SerializedName("IncludesAssetPack")
        boolean includesAssetPack;
    }

    private static final class Loaded {
        final Manifest manifest;
        final Path root;
        final ClassLoader loader;
        final Path dataDirectory;
        JavaPlugin instance;

        Loaded(Manifest manifest, Path root, ClassLoader loader, Path dataDirectory) {
            this.manifest = manifest;
            this.root = root;
            this.loader = loader;
            this.dataDirectory = dataDirectory;
        }
    }
}

package com.zalderel.MusicMenu;

import au.ellie.hyui.uiparser.UIParseOptions;
import au.ellie.hyui.uiparser.UnifiedAssetSource;

import com.hypixel.hytale.server.core.Options;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import java.nio.file.Path;

import javax.annotation.Nonnull;

import joptsimple.OptionSet;

/**
 * Entry point for the Music Box server plugin.
 *
 * <p>Registers two commands:
 * <ul>
 *   <li><b>/music</b> — opens the Music Box editor.</li>
 *   <li><b>/playsound &lt;sound&gt;</b> — debug helper for testing Hytale SoundEvent ids.</li>
 * </ul>
 */
public class MusicMenuPlugin extends JavaPlugin {

    private MusicBlockService musicBlockService;

    public MusicMenuPlugin(@Nonnull JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        // Runs before the service is built. A failure here is only logged, so setup still
        // continues.
        initializeHyUI();

        try {
            this.musicBlockService = new MusicBlockService(this);
        } catch (Exception ex) {
            getLogger().atSevere().withCause(ex).log("Music Box setup failed during service initialization.");
            // Setup stops here, so the interaction and both commands are never registered, and
            // shutdown later sees a null service.
            return;
        }

        // Register the music mixer interaction under the "OpenMusicMixer" type name.
        getCodecRegistry(Interaction.CODEC)
                .register("OpenMusicMixer", OpenMusicMixerInteraction.class, OpenMusicMixerInteraction.CODEC);

        // Wire the interaction to the service once it is ready.
        OpenMusicMixerInteraction.setService(musicBlockService);

        getCommandRegistry().registerCommand(new MusicOpenCommand(musicBlockService));
        getCommandRegistry().registerCommand(new MusicPlaySoundCommand(musicBlockService));

        getLogger().atInfo().log("Music Box setup complete. " + musicBlockService.getHealthSummary());
    }

    @Override
    protected void shutdown() {
        // The service is cleared before shutting it down, so interactions that arrive meanwhile
        // find no service and return early.
        OpenMusicMixerInteraction.setService(null);
        if (musicBlockService != null) {
            try {
                musicBlockService.shutdown();
            } catch (Exception ex) {
                getLogger().atWarning().withCause(ex).log("Music Box shutdown encountered an error.");
            }
        }
    }

    /**
     * Sets HyUI's default asset source, including the server asset directory when one is configured.
     */
    private void initializeHyUI() {
        try {
            UnifiedAssetSource assetSource = new UnifiedAssetSource();
            OptionSet optionSet = Options.getOptionSet();
            if (optionSet != null) {
                Path assetsPath = optionSet.valueOf(Options.ASSET_DIRECTORY);
                if (assetsPath != null) {
                    assetSource.addPath(assetsPath);
                }
            }
            // The source is installed even when no asset directory is configured, in that case
            // with no added path.
            UIParseOptions.setDefaultAssetSource(assetSource);
            getLogger().atInfo().log("HyUI initialized for Music Box.");
        } catch (Exception ex) {
            getLogger().atWarning().withCause(ex).log("HyUI initialization failed. UI file parsing may fail.");
        }
    }
}

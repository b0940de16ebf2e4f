/*
 * Runs one player's editing session for a music block: a main mixer page showing 8 of 32 channels
 * as 16 step buttons or a text pattern, plus sample picker, pitch editor and save dialog pages
 * that each replace it. Controls write through MusicBlockService, and the per-channel arrays here
 * mirror its state and are reloaded from it on each slot sync, with slot N showing channel
 * scrollOffset+N-1. A page is built as HTML, then id resolution, initial edits and listeners, and
 * every listener first clears HyUI's queued edits by reflection. During playback a 200 ms
 * scheduled poll posts step highlights to the world thread; side pages stop it and return through
 * reopenMainEditor.
 */
package com.zalderel.MusicMenu;

import au.ellie.hyui.builders.ButtonBuilder;
import au.ellie.hyui.builders.CustomButtonBuilder;
import au.ellie.hyui.builders.HyUIPage;
import au.ellie.hyui.builders.HyUIPatchStyle;
import au.ellie.hyui.builders.PageBuilder;
import au.ellie.hyui.builders.SliderBuilder;
import au.ellie.hyui.builders.TextFieldBuilder;
import au.ellie.hyui.builders.UIElementBuilder;
import au.ellie.hyui.events.UIContext;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * One instance serves one actor editing one block. Fields that the scheduled pulse reads from its
 * own thread are volatile or atomic, while the rest are touched from listener code.
 */
public final class MusicBlockEditorHyUI {

    /**
     * Width of every pattern: the step grid, the number of step buttons per row, and the token
     * count written by boolGridToPattern. Tokens past the sixteenth are ignored when a pattern is
     * read.
     */
    private static final int STEPS = 16;
    /**
     * Size of every per-channel array. It is also the upper bound for scrolling, so the last page
     * starts at channel index 24.
     */
    private static final int MAX_CHANNELS = 32;
    /**
     * Number of channel rows built into the page. Element ids use the slot number 1..8, never the
     * channel number, so the same ids serve every scroll position.
     */
    private static final int VISIBLE_SLOTS = 8;
    /**
     * Channel i starts with DEFAULT_VOICES[i % 4], so channel index 5 starts with "sn". Index 0 is
     * also the fallback voice wherever a voice is blank or a kit has none.
     */
    private static final String[] DEFAULT_VOICES = new String[] { "bd", "sn", "hh", "cp" };
    /** Single canonical rest token used inside channel pattern fields. */
    private static final String REST_TOKEN = "-";

    /**
     * Holds the stored block state; local arrays are refreshed from it, so its values win over the
     * local mirrors on every sync.
     */
    private final MusicBlockService service;
    /**
     * Identifies the block on every service call this editor makes.
     */
    private final MusicBlockService.BlockKey blockKey;
    /**
     * Passed to every mutating service call together with editorIsAdmin, and it is the key under
     * which user samples are listed and saved.
     */
    private final String editorActorId;
    private final boolean editorIsAdmin;

    /**
     * True shows the step-button rows, false shows the free-text pattern fields; ModeToggle flips
     * it and each slot sync applies it to both rows.
     */
    private boolean simpleMode = true;
    /**
     * Indexed [channel][step]. syncSlotUi and applyInitialUi replace a row with the parse of the
     * stored pattern, so local toggles survive only because they are persisted right away.
     */
    private final boolean[][] stepButtonGrid = new boolean[MAX_CHANNELS][STEPS]; // true = *, false = .
    /**
     * Token written into armed steps for each channel. After a library pick it has the form
     * "voiceKey:variant", and after a user-sample pick it is that sample's voiceKey.
     */
    private final String[] simpleVoice = new String[MAX_CHANNELS];
    /**
     * After a USER pick this holds the sample's name rather than a sound id;
     * resolveUserSampleSoundId maps it back when previewing or saving.
     */
    private final String[] simpleVoiceSoundId = new String[MAX_CHANNELS]; // e.g. SFX_MM_Kick_04 — null if default
    /**
     * Set once any step is armed, a fill is applied or a sample is selected; only the
     * confirm-clear dialog with the samples option on resets it. It also gates the EDIT button.
     */
    private final boolean[] hasPickedVoice = new boolean[MAX_CHANNELS]; // false = show "Pick a sound"
    /**
     * Changed only by PREV and NEXT in steps of VISIBLE_SLOTS and clamped to 0..24, so the visible
     * range is always 0-7, 8-15, 16-23 or 24-31.
     */
    private int scrollOffset       = 0;   // channels shown = scrollOffset .. scrollOffset+VISIBLE_SLOTS-1
    /**
     * Maps a logical id to the builder registry key. Required ids are rewritten on each build; ids
     * resolved lazily by id() stay cached across rebuilds.
     */
    private final Map<String, String> resolvedIds = new HashMap<>();
    /**
     * Registry keys of the most recently built main page, kept so id() can resolve per-slot ids on
     * demand.
     */
    private final Set<String> parsedKeys = new HashSet<>();
    /**
     * Runs the playback pulse. Close and forceClose shut it down, ending polling for this
     * instance.
     */
    private final ScheduledExecutorService pulseExecutor =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Handle of the running pulse, or null once stopped; addListener restarts it when the service
     * reports playback but this is null, done or cancelled.
     */
    private ScheduledFuture<?> pulseTask;
    /**
     * Cleared on close; a world-thread pulse step that sees it false cancels the pulse instead of
     * editing a closed page.
     */
    private volatile boolean alive = true;
    /**
     * Incremented by reopenMainEditor. Each pulse records the value it started with and skips
     * updatePage when they differ, so a pulse tied to an older page context never pushes.
     */
    private volatile int pulseGeneration = 0;
    /**
     * State of the "also clear samples" checkbox in the confirm-clear dialog; YES and CANCEL both
     * put it back to false.
     */
    private volatile boolean clearSamplesOnConfirm = false;
    /** Tracks last highlighted step per visible slot (index = slot). */
    private final AtomicIntegerArray lastHighlightedStep = new AtomicIntegerArray(VISIBLE_SLOTS);

    // ── Sample picker state ───────────────────────────────────────────────────
    private volatile int pickerChannel      = -1;
    /**
     * Categories 4 (USER) and 5 (HYTALE) have no voice list and are fetched by their own service
     * calls in buildPickerHtml.
     */
    private volatile int pickerCategory     = 0;  // index into PICKER_CATEGORY_VOICES
    /**
     * Zero-based; buildPickerHtml pulls it back to the last page when it points past the end of
     * the list.
     */
    private volatile int pickerPage         = 0;
    /**
     * Reset to empty when the picker opens or a tab is chosen. A non-blank search entered on tabs
     * 0-3 moves the picker to the ALL tab.
     */
    private volatile String pickerSearch    = "";

    /**
     * 60 rows per picker page, laid out as 4 columns of 15; row ids run 00..59.
     */
    private static final int PICKER_PAGE_SIZE = 60;

    // Category index -> list of voice keys to show (empty = USER/HYTALE, handled separately)
    private static final String[][] PICKER_CATEGORY_VOICES = {
        { "bd" },                               // 0: KICK
        { "hh", "perc", "crash" },              // 1: PERC
        { "sn", "cp" },                         // 2: SNARE
        { "bass", "fx" },                       // 3: BASS/FX
        {},                                     // 4: USER
        {},                                     // 5: HYTALE
        { "bd", "hh", "perc", "crash",         // 6: ALL
          "sn", "cp", "bass", "fx" }
    };
    /**
     * Parallel to PICKER_CATEGORY_VOICES by index, and its length sets the number of tab buttons.
     */
    private static final String[] PICKER_CATEGORY_NAMES = {
        "KICK", "PERC", "SNARE", "BASS/FX", "USER", "HYTALE", "ALL"
    };

    // Voice keys for the piano roll
    private static final String[] PIANO_VOICE_KEYS = {
        "1a", "1as", "1b", "1c", "1cs", "1d", "1ds", "1e", "1f", "1fs", "1g", "1gs",
        "2a", "2as", "2b", "2c", "2cs", "2d", "2ds", "2e", "2f", "2fs", "2g", "2gs",
        "3a", "3as", "3b", "3c", "3cs", "3d", "3ds", "3e", "3f", "3fs", "3g", "3gs",
        "4a", "4as", "4b", "4c", "4cs", "4d", "4ds", "4e", "4f", "4fs", "4g", "4gs",
        "5a", "5as", "5b", "5c", "5cs", "5d", "5ds", "5e", "5f", "5fs", "5g", "5gs",
        "6c"
    };

    /**
     * Rows of the current picker page for every tab except USER. Replaced by each buildPickerHtml
     * call, and the row listeners index into it.
     */
    private List<MusicBlockService.SampleEntry> pickerPageEntries = new ArrayList<>();
    /**
     * Rows of the current USER picker page; empty on any other tab.
     */
    private List<MusicBlockService.UserSample> pickerUserPageEntries = new ArrayList<>();

    /**
     * Set by open or initPickerContext. Every side page and reopenMainEditor return early or log
     * when it is null.
     */
    private volatile PlayerRef playerRef;
    /**
     * Store used to open every page, including the rebuilt main page.
     */
    private volatile Store pickerStore;
    /**
     * Non-null while the picker page is open. It blocks CLEAR and the fill buttons, and it stops
     * the pulse from pushing page updates.
     */
    private volatile HyUIPage currentPickerPage;
    private volatile HyUIPage currentPitchEditorPage;
    private volatile HyUIPage currentSaveDialogPage;
    /**
     * Channel acted on by every pitch-editor listener; set before the pitch page is built.
     */
    private int pitchEditorChannel;
    /**
     * Channel whose kit, voice, sound id and pitch are saved when the dialog confirms.
     */
    private int saveDialogChannel;
    /**
     * Last name captured when the name field lost focus; used at confirm when the field value
     * reads blank.
     */
    private volatile String pendingSaveName = "";
    /**
     * Rebuilt on each pitch-editor build, and its listeners bind using these resolved ids.
     */
    private final Map<String, String> resolvedPitchEditorIds = new HashMap<>();
    private final Map<String, String> resolvedSaveDialogIds  = new HashMap<>();

    // Cached reflection handles for clearPulseAccumulation()
    private static volatile Field hyuiDelegateField;
    /**
     * These reflection handles are static, so they are shared by every editor instance once the
     * first lookup succeeds.
     */
    private static volatile Field hyuiEditCallbacksField;
    private static volatile Field hyuiRootBuilderField;
    private static volatile Field ifBuilderPersistentEditsField;
    /**
     * Lets only the first reflection failure of this instance log a warning.
     */
    private volatile boolean reflectionWarningLogged = false;

    /**
     * Seeds default voices and empty highlights only; no service or UI call happens until build or
     * open.
     */
    public MusicBlockEditorHyUI(MusicBlockService service,
            MusicBlockService.BlockKey blockKey,
            String editorActorId,
            boolean editorIsAdmin) {
        this.service = service;
        this.blockKey = blockKey;
        this.editorActorId = editorActorId;
        this.editorIsAdmin = editorIsAdmin;
        // Channel 6 gets DEFAULT_VOICES[6 % 4], which is "hh".
        for (int i = 0; i < MAX_CHANNELS; i++) {
            simpleVoice[i] = DEFAULT_VOICES[i % DEFAULT_VOICES.length];
        }
        // Every slot starts with no highlighted step.
        for (int i = 0; i < VISIBLE_SLOTS; i++) {
            lastHighlightedStep.set(i, -1);
        }
    }

    /**
     * The order is required: resolveIds needs the registry parsed from the HTML, applyInitialUi
     * and bindListeners look ids up through it. The builder is returned unopened.
     */
    public PageBuilder build(PlayerRef playerRef) {
        PageBuilder builder = createPageBuilder(playerRef);
        resolveIds(builder);
        applyInitialUi(builder);
        bindListeners(builder);
        return builder;
    }

    /**
     * Records the player and store first, so the side pages and reopenMainEditor can open pages
     * later.
     */
    public void open(PlayerRef playerRef, Store<EntityStore> store) {
        this.playerRef = playerRef;
        this.pickerStore = store;
        build(playerRef).open(playerRef, store);
    }

    /**
     * Records the player and store without building a page, which lets the side pages and
     * reopenMainEditor open pages afterwards.
     */
    void initPickerContext(PlayerRef ref, Store<?> store) {
        this.playerRef   = ref;
        this.pickerStore = store;
    }

    /**
     * The page can be dismissed by the player and has persistent element edits on; its HTML
     * reflects current scrollOffset and voice state.
     */
    private PageBuilder createPageBuilder(PlayerRef playerRef) {
        return PageBuilder.pageForPlayer(playerRef)
                .withLifetime(CustomPageLifetime.CanDismiss)
                .enablePersistentElementEdits(true)
                .fromHtml(buildPageHtml());
    }

    /** Generates the initial HTML for slot chrome plus the fixed control widgets. */
    private String buildPageHtml() {
        // Besides producing markup, this writes simpleVoice for each visible channel through
        // chooseDefaultVoice, so a voice outside the channel's kit is replaced before the first
        // render.
        StringBuilder html = new StringBuilder();
        html.append("<style>\n")
            .append(".overlay { layout: middle; anchor-width: 100%; anchor-height: 100%; }\n")
            .append(".panel { anchor-width: 1340; anchor-height: 880; background-color: #0c0c0e(0.97); }\n")
            .append(".title { text-align: center; font-size: 18; font-weight: bold; color: #e0c870; }\n")
            .append(".card { background-color: #141414(0.97); }\n")
            .append(".label { color: #8090a0; vertical-align: middle; }\n")
            .append(".value-label { color: #e0c870; font-weight: bold; vertical-align: middle; }\n")
            .append(".pattern { anchor-height: 150; }\n")
            .append(".token-viz { color: #e0c870; font-weight: bold; }\n")
            .append(".step-btn { font-size: 22; font-weight: bold; }\n")
            .append(".confirm-overlay { background-color: #000000(0.7); }\n")
            .append("</style>\n");

        // The confirm overlay is appended last inside the panel and is hidden by applyInitialUi;
        // CLEAR shows it.
        html.append("<div id=\"MixerRoot\" class=\"overlay\" data-hyui-title=\"MUSIC MIXER\">\n")
            .append("  <div class=\"panel\" style=\"anchor-width: 1440; anchor-height: 880;\">\n")

            // Title
            .append("    <label class=\"title\" style=\"anchor-top: 12; anchor-left: 570; anchor-width: 300; anchor-height: 26;\">"
                    + "MUSIC MIXER</label>\n")

            // Global controls card
            .append("    <div class=\"card\" style=\"anchor-top: 48; anchor-left: 16; anchor-width: 1408; anchor-height: 108;\">\n")
            .append("      <label class=\"label\" style=\"anchor-top: 12; anchor-left: 14; anchor-width: 36; anchor-height: 20;\">BPM</label>\n")
            .append("      <input type=\"text\" id=\"BpmField\" value=\"130\" style=\"anchor-top: 8; anchor-left: 54; anchor-width: 60; anchor-height: 26;\" />\n")
            .append("      <button id=\"PlayStopBtn\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: rgba(0,0,0,0)\" data-hyui-hovered-bg=\"background-color: rgba(255,255,255,0.1)\" data-hyui-pressed-bg=\"background-color: rgba(0,0,0,0.2)\" style=\"anchor-top: 6; anchor-left: 126; anchor-width: 108; anchor-height: 32;\">PLAY</button>\n")
            .append("      <button id=\"ModeToggle\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: #1c3040\" data-hyui-hovered-bg=\"background-color: #284a60\" data-hyui-pressed-bg=\"background-color: #162430\" style=\"anchor-top: 6; anchor-left: 244; anchor-width: 220; anchor-height: 32;\">ADVANCED MODE</button>\n")
            .append("      <button id=\"PianoRollBtn\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: #2a1c40\" data-hyui-hovered-bg=\"background-color: #3c2860\" data-hyui-pressed-bg=\"background-color: #1e1430\" style=\"anchor-top: 6; anchor-left: 474; anchor-width: 160; anchor-height: 32;\">PIANO ROLL</button>\n")
            .append("      <label class=\"label\" style=\"anchor-top: 58; anchor-left: 14; anchor-width: 150; anchor-height: 18;\">MASTER VOLUME</label>\n")
            .append("      <input type=\"range\" id=\"MasterSlider\" min=\"0\" max=\"100\" value=\"100\" step=\"1\" style=\"anchor-top: 64; anchor-left: 176; anchor-width: 304; anchor-height: 10;\" />\n")
            .append("      <input type=\"text\" id=\"MasterVolValue\" value=\"100%\" style=\"anchor-top: 56; anchor-left: 496; anchor-width: 90; anchor-height: 24;\" />\n")
            .append("      <label class=\"label\" style=\"anchor-top: 58; anchor-left: 608; anchor-width: 60; anchor-height: 18;\">SWING</label>\n")
            .append("      <input type=\"range\" id=\"SwingSlider\" min=\"0\" max=\"100\" value=\"0\" step=\"1\" style=\"anchor-top: 64; anchor-left: 678; anchor-width: 280; anchor-height: 10;\" />\n")
            .append("      <input type=\"text\" id=\"SwingValue\" value=\"0%\" style=\"anchor-top: 56; anchor-left: 974; anchor-width: 90; anchor-height: 24;\" />\n")
            .append("    </div>\n")

            // Scroll navigation — clear button + channel range info
            .append("    <div id=\"ScrollNav\" style=\"anchor-top: 148; anchor-left: 16; anchor-width: 1408; anchor-height: 28;\">\n")
            .append("      <button id=\"ScrollDownBtn\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: #3d0f0f\" data-hyui-hovered-bg=\"background-color: #5a1818\" data-hyui-pressed-bg=\"background-color: #2a0808\" style=\"anchor-top: 2; anchor-left: 0; anchor-width: 120; anchor-height: 28;\">CLEAR</button>\n")
            .append("      <button id=\"ScrollInfo\" class=\"label\" style=\"anchor-top: 2; anchor-left: 130; anchor-width: 320; anchor-height: 22;\">")
                .append(scrollInfoText())
                .append("</button>\n")
            .append("    </div>\n");

        // 8 visible channel slots
        for (int slot = 1; slot <= VISIBLE_SLOTS; slot++) {
            // Slot 3 with scrollOffset 8 maps to channel index 10, labelled CH11.
            int chIdx  = scrollOffset + (slot - 1);
            // Rows start at 182 and are spaced 80 apart, so slot 8 sits at 742 and each 74-high
            // card leaves a 6-unit gap.
            int top    = 182 + (slot - 1) * 80;
            String kit = service.getChannelKit(blockKey, chIdx);
            // Keeps the stored voice when the channel's kit still offers it; otherwise the kit's
            // first voice is used.
            simpleVoice[chIdx] = chooseDefaultVoice(service.getKitVoices(kit), simpleVoice[chIdx]);
            String formattedSound = formatSoundId(simpleVoiceSoundId[chIdx]);
            // A picked channel shows its formatted sound id, or "KIT / VOICE" when none is stored;
            // an unpicked one shows the prompt. The label is escaped because it is inserted into
            // markup.
            String voicePickerLabel = hasPickedVoice[chIdx]
                    ? escapeHtml(formattedSound != null ? formattedSound : kit.toUpperCase(Locale.ROOT) + " / " + simpleVoice[chIdx].toUpperCase(Locale.ROOT))
                    : "Pick a sound";

            // Ids take the form ChNRow, ChNLabel and so on with N the slot; the label text carries
            // the channel number instead.
            html.append("    <div id=\"Ch").append(slot).append("Row\" class=\"card\" style=\"anchor-top: ").append(top).append("; anchor-left: 16; anchor-width: 1408; anchor-height: 74;\">\n")
                .append("      <button id=\"Ch").append(slot).append("Label\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: #141414\" data-hyui-hovered-bg=\"background-color: #1e2830\" data-hyui-pressed-bg=\"background-color: #0c0c0e\" style=\"anchor-top: 2; anchor-left: 2; anchor-width: 120; anchor-height: 24;\">CH").append(chIdx + 1).append("</button>\n")
                .append("      <button id=\"Ch").append(slot).append("Fill16Btn\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: #1a2a3a\" data-hyui-hovered-bg=\"background-color: #2a4a5a\" data-hyui-pressed-bg=\"background-color: #0e1e2e\" style=\"anchor-top: 2; anchor-left: 126; anchor-width: 82; anchor-height: 24;\">16</button>\n")
                .append("      <button id=\"Ch").append(slot).append("Fill08Btn\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: #1a2a3a\" data-hyui-hovered-bg=\"background-color: #2a4a5a\" data-hyui-pressed-bg=\"background-color: #0e1e2e\" style=\"anchor-top: 2; anchor-left: 212; anchor-width: 50; anchor-height: 24;\">8</button>\n")
                .append("      <button id=\"Ch").append(slot).append("Fill04Btn\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: #1a2a3a\" data-hyui-hovered-bg=\"background-color: #2a4a5a\" data-hyui-pressed-bg=\"background-color: #0e1e2e\" style=\"anchor-top: 2; anchor-left: 266; anchor-width: 50; anchor-height: 24;\">4</button>\n")
                .append("      <button id=\"Ch").append(slot).append("VoicePickerBtn\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: #1e2830\" data-hyui-hovered-bg=\"background-color: #a07810\" data-hyui-pressed-bg=\"background-color: #7a5c08\" style=\"anchor-top: 2; anchor-left: 320; anchor-width: 218; anchor-height: 24;\">").append(voicePickerLabel).append("</button>\n")
                .append("      <button id=\"Ch").append(slot).append("EditBtn\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: ").append(hasPickedVoice[chIdx] ? "#1e3828" : "#1a1a1a").append("\" data-hyui-hovered-bg=\"background-color: #2a5c40\" data-hyui-pressed-bg=\"background-color: #1a3828\" style=\"anchor-top: 2; anchor-left: 542; anchor-width: 120; anchor-height: 24;\">EDIT</button>\n")
                .append("      <label class=\"label\" style=\"anchor-top: 6; anchor-left: 668; anchor-width: 36; anchor-height: 16;\">VOL</label>\n")
                .append("      <input type=\"range\" id=\"Ch").append(slot).append("VolSlider\" min=\"0\" max=\"100\" value=\"100\" step=\"1\" style=\"anchor-top: 7; anchor-left: 710; anchor-width: 210; anchor-height: 10;\" />\n")
                .append("      <input type=\"text\" id=\"Ch").append(slot).append("VolValue\" value=\"100%\" style=\"anchor-top: 2; anchor-left: 934; anchor-width: 80; anchor-height: 24;\" />\n")
                .append("      <button id=\"Ch").append(slot).append("MuteBtn\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: rgba(0,0,0,0)\" data-hyui-hovered-bg=\"background-color: #304858\" data-hyui-pressed-bg=\"background-color: #1a2c38\" style=\"anchor-top: 2; anchor-left: 1020; anchor-width: 130; anchor-height: 24;\">MUTE</button>\n")
                // Step row: 16 step buttons
                .append("      <div id=\"Ch").append(slot).append("StepRow\" style=\"anchor-top: 30; anchor-left: 14; anchor-width: 1280; anchor-height: 42;\">\n");
            // Sixteen buttons in four groups of four.
            for (int s = 1; s <= STEPS; s++) {
                int grp     = (s - 1) / 4;
                int pos     = (s - 1) % 4;
                // Groups are 313 apart and buttons 77 apart inside a group; step 6 is group 1,
                // position 1, giving left 313 + 77 = 390.
                int btnLeft = grp * 313 + pos * 77;
                // Ids are ChNB01..ChNB16, zero-padded to two digits; the listeners, sync code and
                // pulse format ids the same way.
                html.append("        <button id=\"Ch").append(slot).append(String.format("B%02d", s))
                    .append("\" class=\"custom-textbutton step-btn\" data-hyui-default-bg=\"background-color: rgba(0,0,0,0)\" data-hyui-hovered-bg=\"background-color: #1e2830\" data-hyui-pressed-bg=\"background-color: #0c0c0e\" style=\"anchor-top: 0; anchor-left: ").append(btnLeft).append("; anchor-width: 74; anchor-height: 40;\">.</button>\n");
            }
            // The pattern wrapper occupies the same rectangle as the step row, and visibility
            // decides which one shows.
            html.append("      </div>\n");
            // Advanced pattern row (hidden by default)
            html.append("      <div id=\"Ch").append(slot).append("PatternWrap\" style=\"anchor-top: 30; anchor-left: 14; anchor-width: 1280; anchor-height: 42;\">\n")
                .append("        <input type=\"text\" id=\"Ch").append(slot).append("Pattern\" placeholder=\"Pattern\" style=\"anchor-top: 0; anchor-left: 0; anchor-width: 1270; anchor-height: 40; text-align: left; vertical-align: top;\" />\n")
                .append("      </div>\n")
                .append("    </div>\n");
        }

        // Bottom nav
        html.append("    <button id=\"CloseBtn\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: #141414\" data-hyui-hovered-bg=\"background-color: #304858\" data-hyui-pressed-bg=\"background-color: #1a2c38\" style=\"anchor-top: 824; anchor-left: 16; anchor-width: 120; anchor-height: 44;\">CLOSE</button>\n")
            .append("    <button id=\"PrevPageBtn\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: #141414\" data-hyui-hovered-bg=\"background-color: #304858\" data-hyui-pressed-bg=\"background-color: #1a2c38\" style=\"anchor-top: 824; anchor-left: 146; anchor-width: 120; anchor-height: 44;\">PREV</button>\n")
            .append("    <button id=\"NextPageBtn\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: #141414\" data-hyui-hovered-bg=\"background-color: #304858\" data-hyui-pressed-bg=\"background-color: #1a2c38\" style=\"anchor-top: 824; anchor-left: 276; anchor-width: 120; anchor-height: 44;\">NEXT</button>\n");

        // Confirm-clear overlay (hidden by default)
        html.append("    <div id=\"ConfirmClearBg\" class=\"confirm-overlay\" style=\"anchor-top: 0; anchor-left: 0; anchor-width: 1440; anchor-height: 880;\">\n")
            .append("      <div class=\"card\" style=\"anchor-top: 345; anchor-left: 520; anchor-width: 400; anchor-height: 190;\">\n")
            .append("        <label style=\"anchor-top: 18; anchor-left: 20; anchor-width: 360; anchor-height: 28; text-align: center; font-size: 16; font-weight: bold; color: #e0c870;\">CLEAR ALL PATTERNS?</label>\n")
            .append("        <label style=\"anchor-top: 52; anchor-left: 20; anchor-width: 360; anchor-height: 18; text-align: center; color: #8090a0;\">This cannot be undone.</label>\n")
            .append("        <button id=\"ClearSamplesToggle\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: rgba(0,0,0,0)\" data-hyui-hovered-bg=\"background-color: rgba(255,255,255,0.12)\" data-hyui-pressed-bg=\"background-color: rgba(0,0,0,0.2)\" style=\"anchor-top: 82; anchor-left: 44; anchor-width: 28; anchor-height: 28;\"></button>\n")
            .append("        <label style=\"anchor-top: 86; anchor-left: 80; anchor-width: 276; anchor-height: 20; vertical-align: middle; color: #8090a0;\">Also clear samples &amp; edits</label>\n")
            .append("        <button id=\"ConfirmClearYes\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: #3d0f0f\" data-hyui-hovered-bg=\"background-color: #5a1818\" data-hyui-pressed-bg=\"background-color: #2a0808\" style=\"anchor-top: 134; anchor-left: 50; anchor-width: 120; anchor-height: 32;\">YES</button>\n")
            .append("        <button id=\"ConfirmClearNo\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: #141414\" data-hyui-hovered-bg=\"background-color: #304858\" data-hyui-pressed-bg=\"background-color: #1a2c38\" style=\"anchor-top: 134; anchor-left: 230; anchor-width: 120; anchor-height: 32;\">CANCEL</button>\n")
            .append("      </div>\n")
            .append("    </div>\n");

        html.append("  </div>\n")
            .append("</div>\n");
        return html.toString();
    }

    /**
     * The ampersand is replaced first so the entities added by the later replacements are not
     * escaped a second time.
     */
    private static String escapeHtml(String value) {
        return value
                .replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /**
     * Null or blank returns null so callers fall back to the kit and voice label. The longer
     * "SFX_MM_" prefix is tested before "SFX_", and both checks are case-sensitive:
     * "SFX_MM_Kick_04" becomes "Kick 04".
     */
    private static String formatSoundId(String soundId) {
        if (soundId == null || soundId.isBlank()) return null;
        if (soundId.startsWith("SFX_MM_")) return soundId.substring(7).replace('_', ' ');
        if (soundId.startsWith("SFX_")) return soundId.substring(4).replace('_', ' ');
        return soundId;
    }

    /**
     * Emits one option element per unlocked kit in list order, skipping locked kits; the escaped
     * kit id is both value and text.
     */
    private String buildKitOptionsHtml(List<MusicBlockService.KitAccess> kitAccess) {
        StringBuilder options = new StringBuilder();
        for (MusicBlockService.KitAccess kit : kitAccess) {
            if (!kit.unlocked()) {
                continue;
            }
            String id = escapeHtml(kit.kitId());
            options.append("          <option value=\"").append(id).append("\">").append(id).append("</option>\n");
        }
        return options.toString();
    }

    /**
     * All registry keys are kept for the lazy id() lookups. Only the fixed controls and slot 1 are
     * resolved here, so a missing required element throws IllegalStateException during build,
     * before any page opens.
     */
    private void resolveIds(PageBuilder builder) {
        Set<String> keys = builder.getElementRegistry().keySet();
        parsedKeys.clear();
        parsedKeys.addAll(keys);
        // Only require fixed control IDs and the first slot — other slot IDs are resolved lazily
        String[] required = {
            "PlayStopBtn", "ModeToggle", "PianoRollBtn", "CloseBtn", "BpmField",
            "MasterSlider", "SwingSlider", "SwingValue",
            "Ch1VoicePickerBtn", "Ch1EditBtn", "Ch1VolSlider", "Ch1Pattern", "Ch1MuteBtn", "Ch1StepRow", "Ch1B01",
            "Ch1Fill16Btn", "Ch1Fill08Btn", "Ch1Fill04Btn",
            "ScrollDownBtn", "ScrollInfo", "Ch1Label",
            "PrevPageBtn", "NextPageBtn",
            "ConfirmClearBg", "ConfirmClearYes", "ConfirmClearNo", "ClearSamplesToggle"
        };
        // resolveBuilderId either returns a registry key or throws, so each entry put here is
        // usable.
        for (String logical : required) {
            resolvedIds.put(logical, resolveBuilderId(keys, logical));
        }
    }

    /**
     * Edits go to the builder before it opens and read current service state. A channel's step row
     * is always rebuilt from the stored pattern, not from the local grid.
     */
    private void applyInitialUi(PageBuilder builder) {
        builder.editById(id("BpmField"), TextFieldBuilder.class, b -> b.withValue(String.valueOf(service.getBpm(blockKey))));
        int masterPercent = service.getMasterVolumePercent(blockKey);
        builder.editById(id("MasterSlider"), SliderBuilder.class, b -> b.withValue(masterPercent));
        builder.editById(id("MasterVolValue"), TextFieldBuilder.class, b -> b.withValue(masterPercent + "%"));
        int swingPercent = service.getSwingPercent(blockKey);
        builder.editById(id("SwingSlider"), SliderBuilder.class, b -> b.withValue(swingPercent));
        builder.editById(id("SwingValue"), TextFieldBuilder.class, b -> b.withValue(swingPercent + "%"));
        final boolean initialPlaying = service.isPlaying(blockKey);
        builder.editById(id("PlayStopBtn"), CustomButtonBuilder.class,
                b -> b.withText(initialPlaying ? "STOP" : "PLAY")
                      .withBackground(new HyUIPatchStyle().setColor(initialPlaying ? "#7a1818" : "#1a6e1a")));
        builder.editById(id("ModeToggle"), CustomButtonBuilder.class, b -> b.withText(modeToggleLabel()));

        for (int slot = 0; slot < VISIBLE_SLOTS; slot++) {
            int channel = scrollOffset + slot;
            String n = String.valueOf(slot + 1);
            // Null stored patterns become "", and "~" rests become "-".
            String pattern = normalizeRestTokens(service.getChannelPattern(blockKey, channel));
            String kit = service.getChannelKit(blockKey, channel);
            int volumePercent = service.getChannelVolumePercent(blockKey, channel);
            List<String> voices = service.getKitVoices(kit);
            simpleVoice[channel] = chooseDefaultVoice(voices, simpleVoice[channel]);
            // Replaces the local row, so the stored pattern decides which steps show as armed.
            stepButtonGrid[channel] = patternToBoolGrid(pattern);
            // If any bar exists, consider a sample already picked
            for (boolean b : stepButtonGrid[channel]) { if (b) { hasPickedVoice[channel] = true; break; } }
            // Copied into finals because the edit lambdas need effectively final values.
            final String sv = simpleVoice[channel]; final boolean picked = hasPickedVoice[channel]; final String kitLabel = kit.toUpperCase(Locale.ROOT);
            // A locally held sound id wins; the service is asked only when none is held yet.
            if (simpleVoiceSoundId[channel] == null) simpleVoiceSoundId[channel] = service.getChannelSelectedSoundId(blockKey, channel);
            final String soundIdFmt = formatSoundId(simpleVoiceSoundId[channel]);
            builder.editById(id("Ch" + n + "Label"),          CustomButtonBuilder.class, b -> b.withText("CH" + (channel + 1)));
            builder.editById(id("Ch" + n + "VoicePickerBtn"), CustomButtonBuilder.class, b -> b.withText(picked ? (soundIdFmt != null ? soundIdFmt : kitLabel + " / " + sv.toUpperCase(Locale.ROOT)) : "Pick a sound"));
            builder.editById(id("Ch" + n + "VolSlider"),  SliderBuilder.class,      b -> b.withValue(volumePercent));
            builder.editById(id("Ch" + n + "VolValue"),   TextFieldBuilder.class,   b -> b.withValue(volumePercent + "%"));
            builder.editById(id("Ch" + n + "Pattern"),    TextFieldBuilder.class,   b -> b.withValue(pattern != null ? pattern : ""));
            // Exactly one of the step row and the pattern field is visible, chosen by simpleMode.
            builder.editById(id("Ch" + n + "StepRow"),    UIElementBuilder.class,   b -> b.withVisible(simpleMode));
            builder.editById(id("Ch" + n + "PatternWrap"), UIElementBuilder.class,  b -> b.withVisible(!simpleMode));
            // There is no separate mute flag: volume 0 is shown as muted, with the UNMUTE label
            // and the muted colour.
            builder.editById(id("Ch" + n + "MuteBtn"),    CustomButtonBuilder.class,
                    b -> b.withText(volumePercent == 0 ? "UNMUTE" : "MUTE")
                          .withBackground(new HyUIPatchStyle().setColor(volumePercent == 0 ? "#4a1010" : "#141414")));
            builder.editById(id("Ch" + n + "EditBtn"),    CustomButtonBuilder.class,
                    b -> b.withBackground(new HyUIPatchStyle().setColor(picked ? "#1e3828" : "#1a1a1a")));
            // Step buttons are drawn from the grid just loaded for this slot.
            refreshBtnRowBuilder(builder, slot);
        }

        builder.editById(id("ScrollInfo"), ButtonBuilder.class, b -> b.withText(scrollInfoText()));
        // The confirm overlay starts hidden.
        builder.editById(id("ConfirmClearBg"), UIElementBuilder.class, b -> b.withVisible(false));
        // Only the checkbox colour is reset here; the flag behind it is reset by the YES and
        // CANCEL handlers.
        builder.editById(id("ClearSamplesToggle"), CustomButtonBuilder.class,
                b -> b.withBackground(new HyUIPatchStyle().setColor("#2a2a2a")));
    }

    /**
     * Every handler is wrapped by addListener. Per-slot handlers compute their channel from
     * scrollOffset when the event fires, so one set of listeners serves all scroll positions.
     */
    private void bindListeners(PageBuilder builder) {
        // ── Fixed controls ────────────────────────────────────────────────────
        addListener(builder, id("PlayStopBtn"), CustomUIEventBindingType.Activating, (value, ctx) -> {
            // The service decides the outcome; the button follows its result rather than a local
            // flag.
            MusicBlockService.ToggleResult result = service.togglePlayback(blockKey, editorActorId, editorIsAdmin);
            boolean nowPlaying = result == MusicBlockService.ToggleResult.PLAYING;
            editById(ctx, "PlayStopBtn", CustomButtonBuilder.class,
                    b -> b.withText(nowPlaying ? "STOP" : "PLAY")
                          .withBackground(new HyUIPatchStyle().setColor(nowPlaying ? "#7a1818" : "#1a6e1a")));
            // Highlights are cleared before the pulse stops so the last playhead button gets its
            // plain look back.
            if (!nowPlaying) resetStepHighlights(ctx);
            if (nowPlaying) startPlaybackPulse(ctx);
            else stopPlaybackPulse();
            ctx.updatePage(false);
        });

        // Even with an empty body, this click passes through addListener, which clears queued
        // edits and can restart the pulse.
        addListener(builder, id("PianoRollBtn"), CustomUIEventBindingType.Activating, (value, ctx) -> {
            // No-op
        });

        addListener(builder, id("ModeToggle"), CustomUIEventBindingType.Activating, (value, ctx) -> {
            // ModeToggle's label always names the mode the next click switches to.
            simpleMode = !simpleMode;
            editById(ctx, "ModeToggle", CustomButtonBuilder.class, b -> b.withText(modeToggleLabel()));
            for (int slot = 0; slot < VISIBLE_SLOTS; slot++) {
                String n = String.valueOf(slot + 1);
                editVisible(ctx, "Ch" + n + "StepRow",    simpleMode);
                editVisible(ctx, "Ch" + n + "PatternWrap", !simpleMode);
            }
            // Reloads every slot from the service, so a field shows the stored pattern rather than
            // any unsent text.
            syncAllSlotsUi(ctx);
            ctx.updatePage(false);
        });

        // Acts only when the page is still present. alive is cleared before shutdown so any world
        // task already queued by the pulse exits without editing.
        addListener(builder, id("CloseBtn"), CustomUIEventBindingType.Activating, (value, ctx) ->
                ctx.getPage().ifPresent(page -> {
                    this.alive = false;
                    stopPlaybackPulse();
                    this.pulseExecutor.shutdownNow();
                    page.close();
                }));

        addListener(builder, id("BpmField"), CustomUIEventBindingType.FocusLost, (value, ctx) -> {
            // Unparsable input falls back to the current BPM; the field then shows whatever value
            // the service kept after the set.
            int bpm = parseIntSafe(value, service.getBpm(blockKey));
            service.setBpm(blockKey, bpm, editorActorId, editorIsAdmin);
            editById(ctx, "BpmField", TextFieldBuilder.class, b -> b.withValue(String.valueOf(service.getBpm(blockKey))));
            ctx.updatePage(false);
        });

        addListener(builder, id("MasterSlider"), CustomUIEventBindingType.ValueChanged, (value, ctx) -> {
            // A failed parse falls back to the current master volume.
            int vol = parseIntSafe(value, service.getMasterVolumePercent(blockKey));
            service.setMasterVolumePercent(blockKey, vol, editorActorId, editorIsAdmin);
            editById(ctx, "MasterSlider", SliderBuilder.class, b -> b.withValue(vol));
            editById(ctx, "MasterVolValue", TextFieldBuilder.class, b -> b.withValue(vol + "%"));
            ctx.updatePage(false);
        });

        addListener(builder, id("MasterVolValue"), CustomUIEventBindingType.FocusLost, (value, ctx) -> {
            // The percent sign is stripped, so "75%" parses as 75; input that still fails restores
            // the stored value in the field.
            String raw = value == null ? "" : value.toString().trim().replace("%", "");
            int vol;
            try {
                vol = Integer.parseInt(raw);
            } catch (NumberFormatException e) {
                editById(ctx, "MasterVolValue", TextFieldBuilder.class, b -> b.withValue(service.getMasterVolumePercent(blockKey) + "%"));
                ctx.updatePage(false);
                return;
            }
            // Clamped to 0..100, so "150" becomes 100 and "-5" becomes 0.
            int clampedVol = Math.max(0, Math.min(100, vol));
            service.setMasterVolumePercent(blockKey, clampedVol, editorActorId, editorIsAdmin);
            editById(ctx, "MasterSlider",   SliderBuilder.class,    b -> b.withValue(clampedVol));
            editById(ctx, "MasterVolValue", TextFieldBuilder.class, b -> b.withValue(clampedVol + "%"));
            ctx.updatePage(false);
        });

        addListener(builder, id("SwingSlider"), CustomUIEventBindingType.ValueChanged, (value, ctx) -> {
            // There is no handler on the swing text field; only the slider changes swing.
            int sw = parseIntSafe(value, service.getSwingPercent(blockKey));
            service.setSwingPercent(blockKey, sw, editorActorId, editorIsAdmin);
            editById(ctx, "SwingSlider", SliderBuilder.class, b -> b.withValue(sw));
            editById(ctx, "SwingValue",  TextFieldBuilder.class, b -> b.withValue(sw + "%"));
            ctx.updatePage(false);
        });

        // ── Scroll navigation ─────────────────────────────────────────────────
        addListener(builder, id("PrevPageBtn"), CustomUIEventBindingType.Activating, (value, ctx) -> {
            // From offset 8 this moves to 0; at 0 nothing changes except the page update.
            if (scrollOffset > 0) {
                scrollOffset = Math.max(0, scrollOffset - VISIBLE_SLOTS);
                // Slots now show other channels, so stale highlight positions are dropped before
                // the redraw.
                for (int i = 0; i < VISIBLE_SLOTS; i++) lastHighlightedStep.set(i, -1);
                syncAllSlotsUi(ctx);
                syncScrollInfo(ctx);
            }
            ctx.updatePage(false);
        });

        addListener(builder, id("ScrollDownBtn"), CustomUIEventBindingType.Activating, (value, ctx) -> {
            // ScrollDownBtn is the CLEAR button; it is ignored while a picker page is recorded as
            // open.
            if (currentPickerPage != null) return; // don't open clear dialog while picker is active
            editById(ctx, "ConfirmClearBg", UIElementBuilder.class, b -> b.withVisible(true));
            ctx.updatePage(false);
        });

        addListener(builder, id("NextPageBtn"), CustomUIEventBindingType.Activating, (value, ctx) -> {
            // From offset 16 this moves to 24; at 24, 24 + 8 is not below 32, so NEXT does nothing
            // more.
            if (scrollOffset + VISIBLE_SLOTS < MAX_CHANNELS) {
                scrollOffset = Math.min(MAX_CHANNELS - VISIBLE_SLOTS, scrollOffset + VISIBLE_SLOTS);
                for (int i = 0; i < VISIBLE_SLOTS; i++) lastHighlightedStep.set(i, -1);
                syncAllSlotsUi(ctx);
                syncScrollInfo(ctx);
            }
            ctx.updatePage(false);
        });

        // ── Confirm-clear dialog ──────────────────────────────────────────────
        addListener(builder, id("ClearSamplesToggle"), CustomUIEventBindingType.Activating, (value, ctx) -> {
            // Only the flag and the checkbox colour change here; nothing is cleared until YES.
            clearSamplesOnConfirm = !clearSamplesOnConfirm;
            String bg = clearSamplesOnConfirm ? "#1a6e1a" : "#2a2a2a";
            editById(ctx, "ClearSamplesToggle", CustomButtonBuilder.class,
                    b -> b.withText("").withBackground(new HyUIPatchStyle().setColor(bg)));
            ctx.updatePage(false);
        });

        addListener(builder, id("ConfirmClearYes"), CustomUIEventBindingType.Activating, (value, ctx) -> {
            // Clears all 32 channels, not only the visible eight, and writes each one's all-rest
            // pattern to the service.
            for (int ch = 0; ch < MAX_CHANNELS; ch++) {
                Arrays.fill(stepButtonGrid[ch], false);
                persistPatternForChannel(ch);
                // With the option on, every channel also loses its picked sample and returns to
                // its default voice, and the stored sound id is set to null.
                if (clearSamplesOnConfirm) {
                    hasPickedVoice[ch] = false;
                    simpleVoiceSoundId[ch] = null;
                    simpleVoice[ch] = DEFAULT_VOICES[ch % DEFAULT_VOICES.length];
                    service.setChannelSelectedSoundId(blockKey, ch, null);
                }
            }
            // The option does not carry over to the next time the dialog opens.
            clearSamplesOnConfirm = false;
            editById(ctx, "ClearSamplesToggle", CustomButtonBuilder.class,
                    b -> b.withText("").withBackground(new HyUIPatchStyle().setColor("#2a2a2a")));
            editById(ctx, "ConfirmClearBg", UIElementBuilder.class, b -> b.withVisible(false));
            // Reloads all visible slots from the service after the clear.
            syncAllSlotsUi(ctx);
            ctx.updatePage(false);
        });

        addListener(builder, id("ConfirmClearNo"), CustomUIEventBindingType.Activating, (value, ctx) -> {
            clearSamplesOnConfirm = false;
            editById(ctx, "ClearSamplesToggle", CustomButtonBuilder.class,
                    b -> b.withText("").withBackground(new HyUIPatchStyle().setColor("#2a2a2a")));
            editById(ctx, "ConfirmClearBg", UIElementBuilder.class, b -> b.withVisible(false));
            ctx.updatePage(false);
        });

        // ── Per-channel listeners (8 visible slots) ───────────────────────────
        for (int slot = 0; slot < VISIBLE_SLOTS; slot++) {
            final int    slotIdx = slot;
            final String n       = String.valueOf(slot + 1);

            addListener(builder, id("Ch" + n + "VoicePickerBtn"), CustomUIEventBindingType.Activating, (value, ctx) -> {
                // The channel is taken from scrollOffset at click time, so the picker opens for
                // the channel shown in that row now.
                int channel = scrollOffset + slotIdx;
                openSamplePicker(channel, ctx);
            });

            addListener(builder, id("Ch" + n + "EditBtn"), CustomUIEventBindingType.Activating, (value, ctx) -> {
                int channel = scrollOffset + slotIdx;
                // EDIT is ignored until the channel has a picked sample.
                if (!hasPickedVoice[channel]) return; // no sample picked yet
                openPitchEditor(channel, ctx);
            });

            // Fill buttons — arm every 1st, 2nd or 4th step
            addListener(builder, id("Ch" + n + "Fill16Btn"), CustomUIEventBindingType.Activating, (value, ctx) -> {
                // Ignored while the picker page is open. Stride 1 arms all 16 steps.
                if (currentPickerPage != null) return;
                int channel = scrollOffset + slotIdx;
                fillChannelSteps(channel, 1);
                syncSlotUi(ctx, slotIdx);
                ctx.updatePage(false);
            });

            addListener(builder, id("Ch" + n + "Fill08Btn"), CustomUIEventBindingType.Activating, (value, ctx) -> {
                if (currentPickerPage != null) return;
                int channel = scrollOffset + slotIdx;
                // Stride 2 arms steps 0, 2, ..., 14, which is 8 steps.
                fillChannelSteps(channel, 2);
                syncSlotUi(ctx, slotIdx);
                ctx.updatePage(false);
            });

            addListener(builder, id("Ch" + n + "Fill04Btn"), CustomUIEventBindingType.Activating, (value, ctx) -> {
                if (currentPickerPage != null) return;
                int channel = scrollOffset + slotIdx;
                // Stride 4 arms steps 0, 4, 8 and 12.
                fillChannelSteps(channel, 4);
                syncSlotUi(ctx, slotIdx);
                ctx.updatePage(false);
            });

            addListener(builder, id("Ch" + n + "VolSlider"), CustomUIEventBindingType.ValueChanged, (value, ctx) -> {
                int channel = scrollOffset + slotIdx;
                // Unlike the master slider, a failed parse here falls back to 100, not the stored
                // value.
                int vol = parseIntSafe(value, 100);
                service.setChannelVolumePercent(blockKey, channel, vol, editorActorId, editorIsAdmin);
                editById(ctx, "Ch" + n + "VolSlider", SliderBuilder.class, b -> b.withValue(vol));
                editById(ctx, "Ch" + n + "VolValue",  TextFieldBuilder.class, b -> b.withValue(vol + "%"));
                // The mute button follows the new volume, so dragging to 0 reads as muted.
                editById(ctx, "Ch" + n + "MuteBtn",   CustomButtonBuilder.class,
                        b -> b.withText(vol == 0 ? "UNMUTE" : "MUTE")
                              .withBackground(new HyUIPatchStyle().setColor(vol == 0 ? "#4a1010" : "#141414")));
                ctx.updatePage(false);
            });

            addListener(builder, id("Ch" + n + "VolValue"), CustomUIEventBindingType.FocusLost, (value, ctx) -> {
                int channel = scrollOffset + slotIdx;
                // Same parsing as the master volume field: "%" stripped, invalid input restores
                // the stored value, valid input clamped to 0..100.
                String raw = value == null ? "" : value.toString().trim().replace("%", "");
                int parsed;
                try {
                    parsed = Integer.parseInt(raw);
                } catch (NumberFormatException ex) {
                    int cur = service.getChannelVolumePercent(blockKey, channel);
                    editById(ctx, "Ch" + n + "VolValue", TextFieldBuilder.class, b -> b.withValue(cur + "%"));
                    ctx.updatePage(false);
                    return;
                }
                int vol = Math.max(0, Math.min(100, parsed));
                service.setChannelVolumePercent(blockKey, channel, vol, editorActorId, editorIsAdmin);
                editById(ctx, "Ch" + n + "VolSlider", SliderBuilder.class, b -> b.withValue(vol));
                editById(ctx, "Ch" + n + "VolValue",  TextFieldBuilder.class, b -> b.withValue(vol + "%"));
                editById(ctx, "Ch" + n + "MuteBtn",   CustomButtonBuilder.class,
                        b -> b.withText(vol == 0 ? "UNMUTE" : "MUTE")
                              .withBackground(new HyUIPatchStyle().setColor(vol == 0 ? "#4a1010" : "#141414")));
                ctx.updatePage(false);
            });

            addListener(builder, id("Ch" + n + "MuteBtn"), CustomUIEventBindingType.Activating, (value, ctx) -> {
                int channel = scrollOffset + slotIdx;
                int current = service.getChannelVolumePercent(blockKey, channel);
                // No earlier volume is kept: 40 goes to 0, and the next click goes to 100.
                int next    = current > 0 ? 0 : 100;
                service.setChannelVolumePercent(blockKey, channel, next, editorActorId, editorIsAdmin);
                editById(ctx, "Ch" + n + "VolSlider", SliderBuilder.class, b -> b.withValue(next));
                editById(ctx, "Ch" + n + "VolValue",  TextFieldBuilder.class, b -> b.withValue(next + "%"));
                editById(ctx, "Ch" + n + "MuteBtn",   CustomButtonBuilder.class,
                        b -> b.withText(next == 0 ? "UNMUTE" : "MUTE")
                              .withBackground(new HyUIPatchStyle().setColor(next == 0 ? "#4a1010" : "#141414")));
                ctx.updatePage(false);
            });

            // Sixteen listeners per slot, 128 in all; step holds the zero-based index.
            for (int s = 1; s <= STEPS; s++) {
                final int step = s - 1;
                final String stepBtnId = id(String.format("Ch%sB%02d", n, s));
                addListener(builder, stepBtnId, CustomUIEventBindingType.Activating, (value, ctx) -> {
                    int channel = scrollOffset + slotIdx;
                    // Toggles the local grid, then the whole row is rewritten to the service using
                    // the channel's current voice.
                    stepButtonGrid[channel][step] = !stepButtonGrid[channel][step];
                    boolean armed = stepButtonGrid[channel][step];
                    editById(ctx, String.format("Ch%sB%02d", n, step + 1),
                            CustomButtonBuilder.class,
                            b -> b.withText(armed ? "*" : ".")
                                  .withBackground(new HyUIPatchStyle().setColor(armed ? "#a07810" : "#141414")));
                    // Without this write the next sync would reload the stored pattern and drop
                    // the toggle.
                    persistPatternForChannel(channel);
                    // In advanced mode the text field is refreshed to match the grid.
                    if (!simpleMode) syncPatternFieldFromBoolGrid(ctx, slotIdx);
                    ctx.updatePage(false);
                });
            }

            addListener(builder, id("Ch" + n + "Pattern"), CustomUIEventBindingType.FocusLost, (value, ctx) -> {
                // Ignored in simple mode, and an emptied field is ignored too, so clearing the
                // text does not clear the channel.
                if (simpleMode) return;
                int channel = scrollOffset + slotIdx;
                String rawVal = value == null ? "" : String.valueOf(value).trim();
                if (rawVal.isEmpty()) return;
                applyAdvancedPattern(channel, rawVal, ctx, slotIdx);
                ctx.updatePage(false);
            });
        }
    }

    private String modeToggleLabel() {
        return simpleMode ? "ADVANCED MODE" : "SIMPLE MODE";
    }

    /**
     * The service applies the text and returns the pattern it accepted, and every later step uses
     * that returned form. For "bd:2 - sn" the extracted voice is "bd", kept only when the kit
     * offers it or falls back to the kit's first voice.
     */
    private void applyAdvancedPattern(int channel, Object value, UIContext ctx, int slot) {
        String raw = normalizeRestTokens(value == null ? "" : String.valueOf(value).trim());
        MusicBlockService.PatternApplyResult result = service.applyChannelPattern(blockKey, channel, raw, editorActorId, editorIsAdmin);
        String normalized = normalizeRestTokens(result.pattern());

        String kit = service.getChannelKit(blockKey, channel);
        List<String> voices = service.getKitVoices(kit);
        // extractVoice drops the variant, so a ":n" suffix is not carried into simpleVoice.
        String extracted = extractVoice(normalized);
        if (extracted != null) {
            simpleVoice[channel] = chooseDefaultVoice(voices, extracted);
        } else {
            simpleVoice[channel] = chooseDefaultVoice(voices, simpleVoice[channel]);
        }
        // The local grid follows the accepted pattern, not the raw input.
        stepButtonGrid[channel] = patternToBoolGrid(normalized);

        syncSlotUi(ctx, slot);
        // Written after syncSlotUi so the field ends up showing the service's normalized pattern.
        editById(ctx, "Ch" + (slot + 1) + "Pattern", TextFieldBuilder.class, b -> b.withValue(normalized));
    }

    /**
     * Reads each visible pattern field's current value and applies non-blank ones, skipping empty
     * fields without clearing their channels.
     */
    private void persistAdvancedInputsFromContext(UIContext ctx) {
        for (int slot = 0; slot < VISIBLE_SLOTS; slot++) {
            int channel = scrollOffset + slot;
            String logicalId = "Ch" + (slot + 1) + "Pattern";
            String resolvedId = resolveId(ctx, logicalId);
            Object raw = ctx.getValue(resolvedId).orElse(null);
            if (raw == null || raw.toString().trim().isEmpty()) continue;
            applyAdvancedPattern(channel, raw, ctx, slot);
        }
    }

    private void syncAllSlotsUi(UIContext ctx) {
        for (int slot = 0; slot < VISIBLE_SLOTS; slot++) {
            syncSlotUi(ctx, slot);
        }
    }

    /**
     * Reloads one slot from the service: kit, volume and stored pattern. Step buttons are redrawn
     * except the one currently highlighted, so the playhead mark survives.
     */
    private void syncSlotUi(UIContext ctx, int slot) {
        int    channel = scrollOffset + slot;
        String n       = String.valueOf(slot + 1);
        String kit     = service.getChannelKit(blockKey, channel);
        int volumePercent = service.getChannelVolumePercent(blockKey, channel);

        List<String> voices = service.getKitVoices(kit);
        simpleVoice[channel] = chooseDefaultVoice(voices, simpleVoice[channel]);

        String storedPattern = normalizeRestTokens(service.getChannelPattern(blockKey, channel));
        // A null stored pattern gives an all-rest row.
        stepButtonGrid[channel] = patternToBoolGrid(storedPattern != null ? storedPattern : "");

        final String sv = simpleVoice[channel]; final String kitU = kit.toUpperCase(Locale.ROOT);
        // Any armed step marks the channel as picked; a row with none leaves the flag unchanged.
        for (boolean b : stepButtonGrid[channel]) { if (b) { hasPickedVoice[channel] = true; break; } }
        final boolean picked = hasPickedVoice[channel];
        // The service is asked only when no sound id is held locally.
        if (simpleVoiceSoundId[channel] == null) simpleVoiceSoundId[channel] = service.getChannelSelectedSoundId(blockKey, channel);
        final String soundIdFmt = formatSoundId(simpleVoiceSoundId[channel]);
        // Update header — picker button shows voice name or "Pick a sound" prompt
        editById(ctx, "Ch" + n + "Label",          CustomButtonBuilder.class, b -> b.withText("CH" + (channel + 1)));
        editById(ctx, "Ch" + n + "VoicePickerBtn", CustomButtonBuilder.class,
                b -> b.withText(picked ? (soundIdFmt != null ? soundIdFmt : kitU + " / " + sv.toUpperCase(Locale.ROOT)) : "Pick a sound"));
        editById(ctx, "Ch" + n + "VolSlider",      SliderBuilder.class,      b -> b.withValue(volumePercent));
        editById(ctx, "Ch" + n + "VolValue",       TextFieldBuilder.class,   b -> b.withValue(volumePercent + "%"));
        editById(ctx, "Ch" + n + "Pattern",        TextFieldBuilder.class,   b -> b.withValue(storedPattern != null ? storedPattern : ""));
        editById(ctx, "Ch" + n + "MuteBtn",        CustomButtonBuilder.class,
                b -> b.withText(volumePercent == 0 ? "UNMUTE" : "MUTE")
                      .withBackground(new HyUIPatchStyle().setColor(volumePercent == 0 ? "#4a1010" : "#141414")));
        editVisible(ctx, "Ch" + n + "StepRow",     simpleMode);
        editVisible(ctx, "Ch" + n + "PatternWrap", !simpleMode);

        for (int s = 0; s < STEPS; s++) {
            boolean armed = stepButtonGrid[channel][s];
            // Skipping the highlighted step leaves the pulse's mark in place until the next tick
            // moves it.
            if (lastHighlightedStep.get(slot) != s) {
                editById(ctx, String.format("Ch%sB%02d", n, s + 1),
                        CustomButtonBuilder.class,
                        b -> b.withText(armed ? "*" : ".")
                              .withBackground(new HyUIPatchStyle().setColor(armed ? "#a07810" : "#141414")));
            }
        }
    }

    /**
     * Shows what the local grid would write: armed steps 0 and 4 with voice "bd" give "bd - - - bd
     * - - - - - - - - - - -".
     */
    private void syncPatternFieldFromBoolGrid(UIContext ctx, int slot) {
        int channel = scrollOffset + slot;
        String pattern = boolGridToPattern(stepButtonGrid[channel], simpleVoice[channel]);
        editById(ctx, "Ch" + (slot + 1) + "Pattern", TextFieldBuilder.class, b -> b.withValue(pattern));
    }

    /**
     * The service's returned pattern is ignored here; the local grid is not reloaded from it.
     */
    private void persistPatternForChannel(int channel) {
        String pattern = boolGridToPattern(stepButtonGrid[channel], simpleVoice[channel]);
        service.applyChannelPattern(blockKey, channel, pattern, editorActorId, editorIsAdmin);
    }

    /**
     * Replaces the row rather than adding to it: stride 4 leaves exactly steps 0, 4, 8 and 12
     * armed. The channel then counts as picked.
     */
    private void fillChannelSteps(int channel, int stride) {
        Arrays.fill(stepButtonGrid[channel], false);
        for (int s = 0; s < STEPS; s += stride) {
            stepButtonGrid[channel][s] = true;
        }
        hasPickedVoice[channel] = true;
        persistPatternForChannel(channel);
    }

    /**
     * Any token that is not a rest arms its step, whatever voice it names. "-", "~" and "rest" in
     * any case are rests; for "bd - ~ sn" steps 0 and 3 are armed. Missing tokens stay unarmed and
     * tokens past 16 are dropped.
     */
    private static boolean[] patternToBoolGrid(String pattern) {
        boolean[] grid = new boolean[STEPS];
        if (pattern == null || pattern.isBlank()) return grid;
        String[] tokens = pattern.trim().split("\\s+");
        for (int i = 0; i < Math.min(STEPS, tokens.length); i++) {
            String t = tokens[i] == null ? "-" : tokens[i].trim();
            grid[i] = !t.isBlank() && !REST_TOKEN.equals(t) && !"-".equals(t) && !"~".equals(t) && !"rest".equalsIgnoreCase(t);
        }
        return grid;
    }

    /**
     * Always emits exactly 16 space-separated tokens. The voice is trimmed and lowercased, and
     * blank or null becomes DEFAULT_VOICES[0]; grid true,false,true with voice "sn:2" starts "sn:2
     * - sn:2".
     */
    private static String boolGridToPattern(boolean[] grid, String voice) {
        String v = (voice == null || voice.isBlank()) ? DEFAULT_VOICES[0] : voice.trim().toLowerCase();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < STEPS; i++) {
            if (i > 0) sb.append(' ');
            sb.append(grid[i] ? v : "-");
        }
        return sb.toString();
    }

    /** Applies step button text/bg for a visible slot to the page builder. */
    private void refreshBtnRowBuilder(PageBuilder builder, int slot) {
        // Builder-phase version of the step loop in syncSlotUi; before the page opens no highlight
        // exists, so every button is written.
        int channel = scrollOffset + slot;
        String n = String.valueOf(slot + 1);
        for (int s = 0; s < STEPS; s++) {
            boolean armed = stepButtonGrid[channel][s];
            builder.editById(id(String.format("Ch%sB%02d", n, s + 1)), CustomButtonBuilder.class,
                    b -> b.withText(armed ? "*" : ".")
                          .withBackground(new HyUIPatchStyle().setColor(armed ? "#a07810" : "#141414")));
        }
    }

    /**
     * Offset 8 gives "CHANNEL 9-16 / 32"; the min keeps the upper end within the channel count.
     */
    private String scrollInfoText() {
        int from = scrollOffset + 1;
        int to   = Math.min(scrollOffset + VISIBLE_SLOTS, MAX_CHANNELS);
        return "CHANNEL " + from + "-" + to + " / " + MAX_CHANNELS;
    }

    private void syncScrollInfo(UIContext ctx) {
        editById(ctx, "ScrollInfo", ButtonBuilder.class, b -> b.withText(scrollInfoText()));
    }

    /**
     * Ids are registered exactly as passed; side pages pass either logical names or pre-resolved
     * ids. Handler exceptions are logged and swallowed, so one failing control does not break the
     * event binding.
     */
    private void addListener(PageBuilder builder, String id, CustomUIEventBindingType type,
            BiConsumer<Object, UIContext> listener) {
        builder.addEventListener(id, type, (value, ctx) -> {
            service.plugin.getLogger().atInfo().log("[MusicBox][LISTENER] fired id=" + id);
            // Runs before the handler so only this handler's edits are sent in the next update.
            clearPulseAccumulation(ctx);
            // Safety net: if the pulse stopped ticking while playing, restart it here
            if (service.isPlaying(blockKey)
                    && (pulseTask == null || pulseTask.isDone() || pulseTask.isCancelled())) {
                // Side-page listeners pass through here too; a pulse restarted on a side page
                // still skips updatePage while that page's field is set.
                startPlaybackPulse(ctx);
            }
            try {
                listener.accept(value, ctx);
            } catch (Exception ex) {
                service.plugin.getLogger().atSevere().withCause(ex)
                        .log("[MusicBox][LISTENER] exception in handler for id=" + id);
            }
        });
    }

    /**
     * Cached ids are reused; an unseen id is resolved against the last parsed keys and cached, or
     * IllegalStateException is thrown when nothing matches.
     */
    private String id(String logical) {
        return resolvedIds.computeIfAbsent(logical, k -> resolveBuilderId(parsedKeys, k));
    }

    /**
     * Resolves the id against the live context first, since it may or may not carry a leading "#".
     */
    private static <E extends UIElementBuilder<E>> void editById(UIContext ctx, String id, Class<E> clazz, Consumer<E> edit) {
        String resolved = resolveId(ctx, id);
        ctx.editById(resolved, clazz, edit);
    }

    private static void editVisible(UIContext ctx, String id, boolean visible) {
        String resolved = resolveId(ctx, id);
        ctx.editById(resolved, b -> b.withVisible(visible));
    }

    /**
     * Tries the id as given, then with its leading "#" added or removed. When neither is present
     * the given id is returned unchanged.
     */
    private static String resolveId(UIContext ctx, String id) {
        if (ctx.getByIdRaw(id).isPresent()) return id;
        String alternate = id.startsWith("#") ? id.substring(1) : "#" + id;
        if (ctx.getByIdRaw(alternate).isPresent()) return alternate;
        return id;
    }

    /**
     * Matching tightens to loosens: exact, "#"-prefixed, case-insensitive, suffix, then substring.
     * The looser passes return the first key found in set iteration order and are reached only
     * when the exact forms are absent.
     */
    private static String resolveBuilderId(Set<String> keys, String logical) {
        if (keys.contains(logical)) return logical;
        String withHash = "#" + logical;
        if (keys.contains(withHash)) return withHash;
        for (String key : keys) {
            if (key.equalsIgnoreCase(logical) || key.equalsIgnoreCase(withHash)) return key;
        }
        for (String key : keys) {
            if (key.endsWith(logical) || key.endsWith(withHash)) return key;
        }
        for (String key : keys) {
            if (key.contains(logical)) return key;
        }
        throw new IllegalStateException("Missing HyUI element id '" + logical + "'. Available keys: " + keys);
    }

    /**
     * Starts from 16 rests and normalizes each token. A token missing from availableVoices is
     * retried with ":1" and otherwise becomes a rest: with voices ["bd:1"], "bd" becomes "bd:1"
     * and "sn:2" becomes "-".
     */
    static String[] patternToStepTokens(String pattern, String fallbackVoice, List<String> availableVoices) {
        String[] grid = new String[STEPS];
        String defaultVoice = chooseDefaultVoice(availableVoices, fallbackVoice);
        for (int i = 0; i < STEPS; i++) {
            grid[i] = REST_TOKEN;
        }
        if (pattern == null || pattern.isBlank()) {
            return grid;
        }
        String[] tokens = pattern.trim().split("\\s+");
        for (int i = 0; i < Math.min(STEPS, tokens.length); i++) {
            String token = normalizeStepToken(tokens[i], defaultVoice);
            if (!REST_TOKEN.equals(token) && !availableVoices.contains(token)) {
                String withVariant1 = token + ":1";
                if (availableVoices.contains(withVariant1)) {
                    token = withVariant1;
                } else {
                    token = REST_TOKEN;
                }
            }
            grid[i] = token;
        }
        return grid;
    }

    /**
     * Always 16 tokens, with null or blank entries written as rests; the array must hold at least
     * STEPS entries.
     */
    static String stepTokensToPattern(String[] grid) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < STEPS; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            String token = grid[i];
            sb.append(token == null || token.isBlank() ? REST_TOKEN : token);
        }
        return sb.toString();
    }

    /**
     * Order of choice: a null or empty list gives DEFAULT_VOICES[0]. A preferred voice found in
     * the list is kept, and so is a raw game sound id ("SFX_..."). A preferred "base:variant"
     * whose base is in the list is kept whole, variant included. Otherwise the first voice is
     * used. With voices ["bd","sn"]: "sn" gives "sn", "bd:3" gives "bd:3", and "hh" gives "bd".
     */
    private static String chooseDefaultVoice(List<String> voices, String preferred) {
        if (voices == null || voices.isEmpty()) {
            return DEFAULT_VOICES[0];
        }
        // The "SFX_" check ignores case, so "sfx_..." ids are kept as well.
        if (preferred != null && (voices.contains(preferred) || preferred.regionMatches(true, 0, "SFX_", 0, 4))) {
            return preferred;
        }
        if (preferred != null) {
            int colon = preferred.indexOf(':');
            if (colon > 0) {
                String base = preferred.substring(0, colon);
                if (voices.contains(base)) {
                    return preferred;
                }
            }
        }
        return voices.get(0);
    }

    /**
     * Lowercases and trims. "-", "~", "rest" and blank become REST_TOKEN. A variant of 1 or below,
     * or an unparsable one, is dropped: "BD:0" gives "bd", "hh:x" gives "hh", and "sn:3" stays
     * "sn:3".
     */
    private static String normalizeStepToken(Object raw, String fallbackVoice) {
        if (raw == null) {
            return REST_TOKEN;
        }
        String token = String.valueOf(raw).trim().toLowerCase();
        if (token.isBlank() || REST_TOKEN.equals(token) || "-".equals(token) || "~".equals(token) || "rest".equals(token)) {
            return REST_TOKEN;
        }
        int colon = token.indexOf(':');
        int variant = 1;
        String base = token;
        if (colon > 0) {
            base = token.substring(0, colon).trim();
            String variantText = token.substring(colon + 1).trim();
            if (!variantText.isBlank()) {
                try {
                    // Variants below 1 are raised to 1 and then omitted from the result.
                    variant = Math.max(1, Integer.parseInt(variantText));
                } catch (NumberFormatException ignored) {
                    variant = 1;
                }
            }
        }
        if (base.isBlank()) {
            base = fallbackVoice != null && !fallbackVoice.isBlank() ? fallbackVoice : DEFAULT_VOICES[0];
        }
        return variant <= 1 ? base : base + ":" + variant;
    }

    /**
     * An exact lowercase match in voices is kept as is. Otherwise the normalized token is kept
     * only when voices contains it, and anything else becomes a rest: with voices ["bd"], "BD:1"
     * normalizes to "bd" and is kept.
     */
    static String sanitizeSelectedStepToken(String token, List<String> voices) {
        if (token != null && !token.isBlank()) {
            String lowerRaw = token.trim().toLowerCase();
            if (voices.contains(lowerRaw)) {
                return lowerRaw;
            }
        }
        String normalized = normalizeStepToken(token, voices.isEmpty() ? DEFAULT_VOICES[0] : voices.get(0));
        if (REST_TOKEN.equals(normalized)) {
            return REST_TOKEN;
        }
        return voices.contains(normalized) ? normalized : REST_TOKEN;
    }

    /**
     * Trims and lowercases, skips nulls and blanks, and keeps first occurrences in order: [" BD",
     * "bd", "sn", null] gives ["bd", "sn"].
     */
    static List<String> dedupeVoices(List<String> voices) {
        List<String> out = new ArrayList<>();
        if (voices == null) {
            return out;
        }
        for (String voice : voices) {
            if (voice == null) {
                continue;
            }
            String normalized = voice.trim().toLowerCase();
            if (!normalized.isBlank() && !out.contains(normalized)) {
                out.add(normalized);
            }
        }
        return out;
    }

    /**
     * Returns the lowercased base of the first non-rest token, or null when there is none: "- ~
     * Sn:2 bd" gives "sn". Its "rest" check is case-sensitive, unlike patternToBoolGrid.
     */
    private static String extractVoice(String pattern) {
        if (pattern == null || pattern.isBlank()) {
            return null;
        }
        for (String token : pattern.trim().split("\\s+")) {
            if (!token.equals("-") && !token.equals(REST_TOKEN) && !token.equals("~") && !token.equals("rest") && !token.isBlank()) {
                int colon = token.indexOf(':');
                return (colon > 0 ? token.substring(0, colon) : token).toLowerCase();
            }
        }
        return null;
    }

    /**
     * Collapses whitespace to single spaces and turns only "~" into REST_TOKEN; "rest" is left as
     * written. "  bd  ~ sn " gives "bd - sn", and null or blank gives "".
     */
    private static String normalizeRestTokens(String pattern) {
        if (pattern == null || pattern.isBlank()) {
            return "";
        }
        String[] parts = pattern.trim().split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isBlank()) {
                continue;
            }
            String token = part.trim();
            String normalized = "~".equals(token) ? REST_TOKEN : token;
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(normalized);
        }
        return out.toString();
    }

    /** Clears all step-button highlight marks (called when playback stops). */
    private void resetStepHighlights(UIContext ctx) {
        // Only slots with a recorded highlight are redrawn, each from its local grid, and then
        // marked -1.
        for (int slot = 0; slot < VISIBLE_SLOTS; slot++) {
            int prev = lastHighlightedStep.get(slot);
            if (prev >= 0) {
                int channel    = scrollOffset + slot;
                String n       = String.valueOf(slot + 1);
                boolean armed  = stepButtonGrid[channel][prev];
                String btnId   = String.format("Ch%sB%02d", n, prev + 1);
                editById(ctx, btnId, CustomButtonBuilder.class,
                        b -> b.withText(armed ? "*" : ".")
                              .withBackground(new HyUIPatchStyle().setColor(armed ? "#a07810" : "#141414")));
                lastHighlightedStep.set(slot, -1);
            }
        }
    }

    /**
     * Starts a 200ms scheduler that updates the 16 step buttons for each of the 8 visible
     * slots as their pattern cursor advances. World executor is used only for the real page write.
     */
    private void startPlaybackPulse(UIContext ctx) {
        // Cancels any earlier task so at most one pulse is scheduled by this instance.
        stopPlaybackPulse();
        // This generation value is compared before updatePage, so a generation bump by
        // reopenMainEditor silences this task's page pushes.
        int gen = this.pulseGeneration;  // snapshot — captures current instance's generation
        // With every slot at -1, the first tick sees all playing slots as changed and draws their
        // playhead.
        for (int i = 0; i < VISIBLE_SLOTS; i++) lastHighlightedStep.set(i, -1);
        // Runs on the pulse thread every 200 ms with no initial delay; exceptions are swallowed so
        // one bad tick does not end the schedule.
        pulseTask = pulseExecutor.scheduleAtFixedRate(() -> {
            try {
                // Detect state changes outside the world thread
                int[] snapshot = new int[VISIBLE_SLOTS];
                boolean playing = service.isPlaying(blockKey);
                for (int slot = 0; slot < VISIBLE_SLOTS; slot++) {
                    // When playback has stopped, every slot reads -1, so the next tick clears the
                    // remaining highlights.
                    snapshot[slot] = playing ? service.getPlaybackStep(blockKey, scrollOffset + slot) : -1;
                }
                boolean dirty = false;
                for (int slot = 0; slot < VISIBLE_SLOTS; slot++) {
                    if (snapshot[slot] != lastHighlightedStep.get(slot)) { dirty = true; break; }
                }
                // No slot moved, so no world task is queued and no packet is sent.
                if (!dirty) return;
                // If the world it plays in is not loaded, the tick is dropped and the next one, 200
                // ms later, tries again.
                World world = Universe.get().getWorld(service.getPlaybackWorldName(blockKey));
                if (world == null) return;
                // All UI edits and the page push run on the world thread; the snapshot taken on
                // the pulse thread is what they draw.
                world.execute(() -> {
                    try {
                        // Set false by close; the pulse cancels itself here instead of editing a
                        // closed page.
                        if (!alive) { stopPlaybackPulse(); return; }
                        if (ctx.getPage().isEmpty()) return;
                        // Clear HyUI accumulation queues before any work
                        clearPulseAccumulation(ctx);
                        for (int slot = 0; slot < VISIBLE_SLOTS; slot++) {
                            int prev = lastHighlightedStep.get(slot);
                            int curr = snapshot[slot];
                            // Unchanged slots are skipped so only moved playheads produce edits.
                            if (prev == curr) continue;
                            int    channel = scrollOffset + slot;
                            String n       = String.valueOf(slot + 1);
                            // The step that just lost the playhead returns to its armed or plain
                            // look.
                            if (prev >= 0) {
                                boolean wasArmed = stepButtonGrid[channel][prev];
                                String pid = String.format("Ch%sB%02d", n, prev + 1);
                                editById(ctx, pid, CustomButtonBuilder.class,
                                        b -> b.withText(wasArmed ? "*" : ".")
                                              .withBackground(new HyUIPatchStyle().setColor(wasArmed ? "#a07810" : "#141414")));
                            }
                            // The playhead shows "O" on an armed step and "|" on a rest, both on
                            // the armed colour.
                            if (curr >= 0) {
                                boolean isArmed = stepButtonGrid[channel][curr];
                                String cid = String.format("Ch%sB%02d", n, curr + 1);
                                editById(ctx, cid, CustomButtonBuilder.class,
                                        b -> b.withText(isArmed ? "O" : "|")
                                              .withBackground(new HyUIPatchStyle().setColor("#a07810")));
                            }
                            // Recorded only after the edits are queued, so the next tick compares
                            // against what was drawn.
                            lastHighlightedStep.set(slot, curr);
                        }
                        // Skip updatePage while picker/editor/save-dialog is open
                        if (currentPickerPage != null
                                || currentPitchEditorPage != null
                                || currentSaveDialogPage != null) return;
                        // Only update page if generation still matches (catch stale fire-and-forget)
                        if (gen != this.pulseGeneration) return;
                        // Reached only when no side page is open and the generation still matches.
                        ctx.updatePage(false);
                        // Clear the player's custom page acknowledgements after each update
                        Ref<EntityStore> pulseRef = playerRef.getReference();
                        // Skipped when the player reference or its Player component is absent.
                        if (pulseRef != null) {
                            Player pulsePlayer = pulseRef.getStore()
                                    .getComponent(pulseRef, Player.getComponentType());
                            if (pulsePlayer != null)
                                pulsePlayer.getPageManager().clearCustomPageAcknowledgements();
                        }
                    } catch (Exception ignored) {}
                });
            } catch (Exception ignored) {}
        }, 0, 200, TimeUnit.MILLISECONDS);
    }

    /**
     * Reflectively clears HyUI's internal accumulation collections so each update
     * packet stays small. Called from every listener and before each pulse update.
     *
     * Clears:
     *  1. delegate.editCallbacks          — queued per-element edit closures
     *  2. ifBuilder.persistentElementEdits — edits persisted across packets
     */
    private void clearPulseAccumulation(UIContext ctx) {
        // Handles are looked up on the first page, delegate and root-builder classes seen and then
        // reused for all later pages. A null page, delegate or root builder ends the pass early;
        // any exception is caught and logged once.
        try {
            var page = ctx.getPage().orElse(null);
            if (page == null) return;
            // 1. delegate.editCallbacks
            Field f = hyuiDelegateField;
            // setAccessible is required because these are private fields of the library classes.
            if (f == null) { f = findReflectField(page.getClass(), "delegate"); f.setAccessible(true); hyuiDelegateField = f; }
            Object delegate = f.get(page);
            if (delegate == null) return;
            f = hyuiEditCallbacksField;
            if (f == null) { f = findReflectField(delegate.getClass(), "editCallbacks"); f.setAccessible(true); hyuiEditCallbacksField = f; }
            List<?> callbacks = (List<?>) f.get(delegate);
            if (callbacks != null) callbacks.clear();
            // 2. ifBuilder.persistentElementEdits
            f = hyuiRootBuilderField;
            if (f == null) { f = findReflectField(delegate.getClass(), "rootElementBuilder"); f.setAccessible(true); hyuiRootBuilderField = f; }
            Object rootBuilder = f.get(delegate);
            if (rootBuilder == null) return;
            f = ifBuilderPersistentEditsField;
            if (f == null) { f = findReflectField(rootBuilder.getClass(), "persistentElementEdits"); f.setAccessible(true); ifBuilderPersistentEditsField = f; }
            Map<?, ?> persistentEdits = (Map<?, ?>) f.get(rootBuilder);
            if (persistentEdits != null) persistentEdits.clear();
        } catch (Exception ex) {
            if (!reflectionWarningLogged) {
                reflectionWarningLogged = true;
                service.plugin.getLogger().atWarning().withCause(ex)
                        .log("[MusicBox] clearPulseAccumulation reflection failed — editCallbacks/persistentElementEdits not cleared. HyUI update packets may grow unboundedly causing client lag.");
            }
        }
    }

    /** Walks the class hierarchy to find a field by name (handles inherited fields). */
    private static Field findReflectField(Class<?> clazz, String name) throws NoSuchFieldException {
        // Checks each class from the given one up through its superclasses, stopping after the top
        // where the superclass is null.
        Class<?> c = clazz;
        while (c != null) {
            try { return c.getDeclaredField(name); }
            catch (NoSuchFieldException e) { c = c.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }

    /** Stops the pulse immediately and shuts down its executor. */
    void forceClose() {
        // Same teardown as the CLOSE button, minus closing the page; cancel(false) lets a running
        // tick finish, while shutdownNow interrupts the executor's thread.
        alive = false;
        stopPlaybackPulse();
        pulseExecutor.shutdownNow();
    }

    /**
     * Opens the sample picker page for the given channel (replaces the mixer page).
     */
    private void openSamplePicker(int channel, UIContext ctx) {
        // The pulse is stopped because the main page is being replaced. Each opening starts on
        // KICK, page 0, with no search.
        stopPlaybackPulse();  // stop live HUD before switching pages
        pickerChannel  = channel;
        pickerPage     = 0;
        pickerSearch   = "";
        pickerCategory = 0;
        buildAndOpenPicker();
    }

    private void buildAndOpenPicker() {
        service.plugin.getLogger().atInfo().log("[MusicBox][PICKER] buildAndOpenPicker ch=" + pickerChannel + " cat=" + pickerCategory + " pg=" + pickerPage);
        // Without a player and store no page can be opened, so the picker is skipped and a warning
        // logged.
        if (playerRef == null || pickerStore == null) {
            service.plugin.getLogger().atWarning().log("[MusicBox] buildAndOpenPicker: playerRef=" + playerRef + " pickerStore=" + pickerStore + " — cannot open picker");
            return;
        }
        try {
            // The picker is rebuilt in full for every tab, page or search change, and opening it
            // replaces the page on screen.
            PageBuilder pb = PageBuilder.pageForPlayer(playerRef)
                    .withLifetime(CustomPageLifetime.CanDismiss)
                    .enablePersistentElementEdits(true)
                    .fromHtml(buildPickerHtml(pickerChannel));
            // Ids are resolved before binding, and buildPickerHtml has already filled the row
            // lists the listeners index.
            resolvePickerIds(pb);
            bindPickerListeners(pb);
            // Set only after open succeeds, so a failed open leaves it unset.
            currentPickerPage = pb.open(playerRef, pickerStore);
        } catch (Exception ex) {
            service.plugin.getLogger().atSevere().withCause(ex)
                    .log("[MusicBox] buildAndOpenPicker failed [" + ex.getClass().getSimpleName() + ": " + ex.getMessage() + "] — cat=" + pickerCategory + " ch=" + pickerChannel + " pg=" + pickerPage + " — reopening main editor");
            // Any build or open failure falls back to the main editor.
            reopenMainEditor();
        }
    }

    /**
     * Returns entries (metadata only) per the current filters, excluding the USER and HYTALE categories.
     * Those are fetched via getUserSamples() / getAllHytaleSfxSamples() and paginated separately in buildPickerHtml().
     */
    private List<MusicBlockService.SampleEntry> getFilteredPickerSamples() {
        // USER and HYTALE use their own service calls in buildPickerHtml.
        if (pickerCategory == 4 || pickerCategory == 5) return new ArrayList<>(); // USER and HYTALE handled elsewhere
        if (pickerCategory >= PICKER_CATEGORY_VOICES.length || PICKER_CATEGORY_VOICES[pickerCategory].length == 0) {
            return new ArrayList<>();
        }
        List<String> voices = Arrays.asList(PICKER_CATEGORY_VOICES[pickerCategory]);
        // The search matches the display form: the "SFX_MM_" prefix stripped in any case,
        // underscores turned into spaces, lowercased. "kick 0" matches "SFX_MM_Kick_04"; a plain
        // "SFX_" prefix is not stripped in this match.
        List<MusicBlockService.SampleEntry> all = service.getAllSamplesForVoices(voices);
        if (pickerSearch != null && !pickerSearch.isBlank()) {
            String term = pickerSearch.trim().toLowerCase(Locale.ROOT);
            List<MusicBlockService.SampleEntry> filtered = new ArrayList<>();
            for (MusicBlockService.SampleEntry e : all) {
                String display = e.soundId().replaceAll("(?i)^SFX_MM_", "").replace('_', ' ').toLowerCase(Locale.ROOT);
                if (display.contains(term)) filtered.add(e);
            }
            return filtered;
        }
        return all;
    }

    private String buildPickerHtml(int channel) {
        // Also fills pickerPageEntries and pickerUserPageEntries and may correct pickerPage;
        // bindPickerListeners relies on both, so this must run first.
        boolean isUserCat   = (pickerCategory == 4);
        boolean isHytaleCat = (pickerCategory == 5);
        int total;
        int start, end;
        if (isUserCat) {
            List<MusicBlockService.UserSample> allUser = service.getUserSamples(editorActorId);
            total = allUser.size();
            start = pickerPage * PICKER_PAGE_SIZE;
            // A page past the end snaps back to the last one: total 130 at page 5 gives start 300,
            // so pickerPage becomes 129 / 60 = 2, start 120 and end 130. With total 0, end becomes
            // 0 and no rows are built.
            if (start >= total && total > 0) { pickerPage = (total - 1) / PICKER_PAGE_SIZE; start = pickerPage * PICKER_PAGE_SIZE; }
            end = Math.min(start + PICKER_PAGE_SIZE, total);
            pickerPageEntries     = new ArrayList<>();
            pickerUserPageEntries = total > 0 ? new ArrayList<>(allUser.subList(start, end)) : new ArrayList<>();
        } else if (isHytaleCat) {
            // The search text goes to the service for this tab instead of being filtered here.
            List<MusicBlockService.SampleEntry> allHytale = service.getAllHytaleSfxSamples(pickerSearch);
            total = allHytale.size();
            start = pickerPage * PICKER_PAGE_SIZE;
            if (start >= total && total > 0) { pickerPage = (total - 1) / PICKER_PAGE_SIZE; start = pickerPage * PICKER_PAGE_SIZE; }
            end = Math.min(start + PICKER_PAGE_SIZE, total);
            pickerPageEntries     = total > 0 ? new ArrayList<>(allHytale.subList(start, end)) : new ArrayList<>();
            pickerUserPageEntries = new ArrayList<>();
        } else {
            List<MusicBlockService.SampleEntry> allEntries = getFilteredPickerSamples();
            total = allEntries.size();
            start = pickerPage * PICKER_PAGE_SIZE;
            if (start >= total && total > 0) { pickerPage = (total - 1) / PICKER_PAGE_SIZE; start = pickerPage * PICKER_PAGE_SIZE; }
            end = Math.min(start + PICKER_PAGE_SIZE, total);
            pickerPageEntries     = total > 0 ? new ArrayList<>(allEntries.subList(start, end)) : new ArrayList<>();
            pickerUserPageEntries = new ArrayList<>();
        }

        String currentKit  = service.getChannelKit(blockKey, channel);
        // Compared against "voiceKey:variantIndex" to mark the row for the channel's current pick.
        String currentVoice = simpleVoice[channel] == null ? "" : simpleVoice[channel];

        StringBuilder html = new StringBuilder();
        html.append("<style>\n")
            .append(".overlay { layout: middle; anchor-width: 100%; anchor-height: 100%; }\n")
            .append(".panel { anchor-width: 1340; anchor-height: 880; background-color: #0c0c0e(0.97); }\n")
            .append(".title { text-align: center; font-size: 18; font-weight: bold; color: #e0c870; }\n")
            .append(".label { color: #8090a0; vertical-align: middle; }\n")
            .append("</style>\n")
            .append("<div id=\"PickerRoot\" class=\"overlay\">\n")
            .append("  <div class=\"panel\">\n")
            // Title
            .append("    <label class=\"title\" style=\"anchor-top: 14; anchor-left: 10; anchor-width: 1320; anchor-height: 28;\">")
                 .append("SAMPLE PICKER - CHANNEL ").append(channel + 1).append("</label>\n");

        // Category tab row
        for (int c = 0; c < PICKER_CATEGORY_NAMES.length; c++) {
            // Tabs are 186 apart from 10, so tab 6 sits at 1126 and ends at 1306.
            int    btnLeft   = 10 + c * 186;
            // The active tab gets the highlight colour.
            String catBgAttr = c == pickerCategory
                    ? "data-hyui-default-bg=\"background-color: #a07810\""
                    : "data-hyui-default-bg=\"background-color: #141414\"";
            html.append("    <button id=\"CatBtn").append(c).append("\" class=\"custom-textbutton\" ")
                 .append(catBgAttr)
                 .append(" data-hyui-hovered-bg=\"background-color: #c09820\"")
                 .append(" data-hyui-pressed-bg=\"background-color: #7a5c08\"")
                 .append(" style=\"anchor-top: 52; anchor-left: ").append(btnLeft)
                 .append("; anchor-width: 180; anchor-height: 44;\">")
                 .append(escapeHtml(PICKER_CATEGORY_NAMES[c])).append("</button>\n");
        }

        // Search field — hidden for USER tab (not applicable)
        if (!isUserCat) {
            // The current search text is escaped into the field's value attribute.
            html.append("    <label class=\"label\" style=\"anchor-top: 101; anchor-left: 10; anchor-width: 70; anchor-height: 26;\">SEARCH:</label>\n")
                 .append("    <input type=\"text\" id=\"SearchField\" value=\"")
                 .append(escapeHtml(pickerSearch == null ? "" : pickerSearch))
                 .append("\" style=\"anchor-top: 97; anchor-left: 84; anchor-width: 280; anchor-height: 26;\" />\n");
        }

        // Sample rows (15 per column)
        int rowsPerCol = 15;
        // Number of rows in this page, at most PICKER_PAGE_SIZE.
        int rowCount   = isUserCat ? pickerUserPageEntries.size() : pickerPageEntries.size();
        for (int i = 0; i < rowCount; i++) {
            String displayName;
            boolean selected;
            if (isUserCat) {
                MusicBlockService.UserSample us = pickerUserPageEntries.get(i);
                displayName = us.name();  // already a human-readable user-supplied name
                // User rows are never marked as the current selection.
                selected    = false;
            } else {
                MusicBlockService.SampleEntry entry = pickerPageEntries.get(i);
                String rawSoundId = entry.soundId() != null ? entry.soundId() : "";
                // Both prefixes are removed in any case, so "SFX_MM_Kick_04" shows as "Kick 04".
                displayName = rawSoundId
                        .replaceAll("(?i)^SFX_MM_", "")
                        .replaceAll("(?i)^SFX_", "")
                        .replace('_', ' ');
                String rawKitId = entry.kitId() != null ? entry.kitId() : "";
                // Matches the voice form written by SelectBtn, and the kit must match too; both
                // comparisons ignore case.
                selected = rawKitId.equalsIgnoreCase(currentKit)
                        && (entry.voiceKey() + ":" + entry.variantIndex()).equalsIgnoreCase(currentVoice);
            }
            // Row 37 lands in column 2, row 7, which gives left 10 + 660 = 670 and top 136 + 322 =
            // 458.
            int    col    = i / rowsPerCol;
            int    rowIdx = i % rowsPerCol;
            int    colLeft = 10 + col * 330;
            int    rowTop  = 136 + rowIdx * 46;
            // Two-digit row ids match the loop in resolvePickerIds and the listener ids.
            String rowId   = String.format("%02d", i);
            String selBg   = selected ? "#c09820" : "#a07810";
            html.append("    <button id=\"PreviewBtn").append(rowId).append("\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: #1e2830\"")
                 .append(" data-hyui-hovered-bg=\"background-color: #c09820\"")
                 .append(" data-hyui-pressed-bg=\"background-color: #7a5c08\"")
                 .append(" style=\"anchor-top: ").append(rowTop).append("; anchor-left: ").append(colLeft)
                 .append("; anchor-width: 44; anchor-height: 44;\">></button>\n")
                 .append("    <label style=\"anchor-top: ").append(rowTop).append("; anchor-left: ").append(colLeft + 50)
                 .append("; anchor-width: 132; anchor-height: 44; color: #e0c870; vertical-align: middle;\">")
                 .append(escapeHtml(displayName)).append("</label>\n")
                 .append("    <button id=\"SelectBtn").append(rowId).append("\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: ").append(selBg).append("\"")
                 .append(" data-hyui-hovered-bg=\"background-color: #d4a820\"")
                 .append(" data-hyui-pressed-bg=\"background-color: #8a6010\"")
                 .append(" style=\"anchor-top: ").append(rowTop).append("; anchor-left: ").append(colLeft + 188)
                 .append("; anchor-width: 80; anchor-height: 44;\">SEL</button>\n");
        }

        // Empty state messages
        if (isUserCat && rowCount == 0) {
            html.append("    <label class=\"label\" style=\"anchor-top: 200; anchor-left: 10; anchor-width: 1320; anchor-height: 28; text-align: center;\">No saved samples. Open a channel's Sample Editor and press SAVE AS.</label>\n");
        }
        if (isHytaleCat && rowCount == 0) {
            html.append("    <label class=\"label\" style=\"anchor-top: 200; anchor-left: 10; anchor-width: 1320; anchor-height: 28; text-align: center;\">No Hytale SFX found. Try clearing the search filter.</label>\n");
        }

        // Footer navigation
        int navTop = 832;
        // At page 1 of 130 entries start is 60 and end 120, giving "Showing 61-120 of 130".
        String countLabel = total == 0
                ? (isUserCat ? "No saved samples" : "No samples")
                : "Showing " + (start + 1) + "-" + end + " of " + total;

        // NEXT is appended last but placed at 270, between PREV and the count label.
        html.append("    <button id=\"PickerBackBtn\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: #141414\"")
             .append(" data-hyui-hovered-bg=\"background-color: #304858\"")
             .append(" data-hyui-pressed-bg=\"background-color: #1a2c38\"")
             .append(" style=\"anchor-top: ").append(navTop).append("; anchor-left: 10; anchor-width: 120; anchor-height: 44;\">BACK</button>\n")
             .append("    <button id=\"PageUpBtn\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: #141414\"")
             .append(" data-hyui-hovered-bg=\"background-color: #304858\"")
             .append(" data-hyui-pressed-bg=\"background-color: #1a2c38\"")
             .append(" style=\"anchor-top: ").append(navTop).append("; anchor-left: 140; anchor-width: 120; anchor-height: 44;\">PREV</button>\n")
             .append("    <label class=\"label\" style=\"anchor-top: ").append(navTop + 12).append("; anchor-left: 400; anchor-width: 450; anchor-height: 20;\">")
             .append(escapeHtml(countLabel)).append("</label>\n")
             .append("    <button id=\"PageDownBtn\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: #141414\"")
             .append(" data-hyui-hovered-bg=\"background-color: #304858\"")
             .append(" data-hyui-pressed-bg=\"background-color: #1a2c38\"")
             .append(" style=\"anchor-top: ").append(navTop).append("; anchor-left: 270; anchor-width: 120; anchor-height: 44;\">NEXT</button>\n");

        html.append("  </div>\n")
             .append("</div>\n");
        return html.toString();
    }

    // ── Picker element IDs ────────────────────────────────────────────────────

    private final Map<String, String> resolvedPickerIds = new HashMap<>();

    /**
     * BACK, PREV and NEXT must exist or resolveBuilderId throws. Tabs, the search field and the 60
     * row ids may be absent on this page, and those lookups are skipped.
     */
    private void resolvePickerIds(PageBuilder builder) {
        Set<String> keys = builder.getElementRegistry().keySet();
        resolvedPickerIds.clear();
        resolvedPickerIds.put("PickerBackBtn", resolveBuilderId(keys, "PickerBackBtn"));
        resolvedPickerIds.put("PageUpBtn",   resolveBuilderId(keys, "PageUpBtn"));
        resolvedPickerIds.put("PageDownBtn", resolveBuilderId(keys, "PageDownBtn"));
        for (int c = 0; c < PICKER_CATEGORY_NAMES.length; c++) {
            try { resolvedPickerIds.put("CatBtn" + c, resolveBuilderId(keys, "CatBtn" + c)); }
            catch (IllegalStateException ignored) {}
        }
        try { resolvedPickerIds.put("SearchField", resolveBuilderId(keys, "SearchField")); }
        catch (IllegalStateException ignored) {}
        for (int i = 0; i < PICKER_PAGE_SIZE; i++) {
            String rowId = String.format("%02d", i);
            try { resolvedPickerIds.put("PreviewBtn" + rowId, resolveBuilderId(keys, "PreviewBtn" + rowId)); }
            catch (IllegalStateException ignored) {}
            try { resolvedPickerIds.put("SelectBtn"   + rowId, resolveBuilderId(keys, "SelectBtn"   + rowId)); }
            catch (IllegalStateException ignored) {}
        }
    }

    /** Returns the resolved element ID for a picker HTML element. Falls back to the logical name. */
    private String pid(String logical) {
        // An id never resolved is returned unchanged as its logical name.
        return resolvedPickerIds.getOrDefault(logical, logical);
    }

    /** Closes the current picker page, if one is open. */
    private void closeCurrentPickerPage() {
        // The field is cleared before close, so it ends up null even when close throws.
        HyUIPage p = this.currentPickerPage;
        this.currentPickerPage = null;
        if (p != null) {
            try { p.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Depends on the state buildPickerHtml just set: the row counts and maxPage are read here once
     * and captured by the listeners.
     */
    private void bindPickerListeners(PageBuilder builder) {
        service.plugin.getLogger().atInfo().log("[MusicBox][PICKIDS] resolved=" + resolvedPickerIds.toString());
        // Back — return to main editor
        addListener(builder, "PickerBackBtn", CustomUIEventBindingType.Activating, (value, ctx) ->
                reopenMainEditor());

        // Category tabs — each reopens the picker on the chosen category
        for (int c = 0; c < PICKER_CATEGORY_NAMES.length; c++) {
            // Each tab listener captures its own index.
            final int cat = c;
            addListener(builder, "CatBtn" + c, CustomUIEventBindingType.Activating, (value, ctx) -> {
                // Choosing a tab always restarts at page 0 with an empty search.
                pickerCategory = cat;
                pickerPage     = 0;
                pickerSearch   = "";
                buildAndOpenPicker();
            });
        }

        // Search field — rebuild picker with filter applied (no instant filtering on keystrokes)
        if (pickerCategory != 4) { // not shown for USER tab
            addListener(builder, "SearchField", CustomUIEventBindingType.FocusLost, (value, ctx) -> {
                String newSearch = value == null ? "" : String.valueOf(value).trim();
                // Losing focus without a change does not rebuild the page.
                if (newSearch.equals(pickerSearch)) return;
                pickerSearch   = newSearch;
                pickerPage     = 0;
                // A search in one of the voice categories switches to ALL
                if (!newSearch.isBlank() && pickerCategory < 4) pickerCategory = 6;
                // On the SNARE tab a non-blank search moves to ALL; on HYTALE the tab stays and
                // the service filters.
                buildAndOpenPicker();
            });
        }

        addListener(builder, "PageUpBtn", CustomUIEventBindingType.Activating, (value, ctx) -> {
            // PREV stops at page 0.
            if (pickerPage > 0) { pickerPage--; buildAndOpenPicker(); }
        });

        // maxPage is fixed at bind time: 130 entries give (130 - 1) / 60 = 2. Every page change
        // rebuilds and rebinds, so it matches the shown page.
        final int maxPage;
        if (pickerCategory == 4) {
            int userTotal = service.getUserSamples(editorActorId).size();
            maxPage = userTotal == 0 ? 0 : (userTotal - 1) / PICKER_PAGE_SIZE;
        } else if (pickerCategory == 5) {
            int hytaleTotal = service.getAllHytaleSfxSamples(pickerSearch).size();
            maxPage = hytaleTotal == 0 ? 0 : (hytaleTotal - 1) / PICKER_PAGE_SIZE;
        } else {
            List<MusicBlockService.SampleEntry> allSamples = getFilteredPickerSamples();
            maxPage = allSamples.isEmpty() ? 0 : (allSamples.size() - 1) / PICKER_PAGE_SIZE;
        }
        addListener(builder, "PageDownBtn", CustomUIEventBindingType.Activating, (value, ctx) -> {
            // NEXT stops at the last page computed above.
            if (pickerPage < maxPage) { pickerPage++; buildAndOpenPicker(); }
        });

        // Both values match the page just built, because the picker is rebound after every
        // rebuild.
        final boolean isUserCatBound = (pickerCategory == 4);
        final int rowCountBound = isUserCatBound ? pickerUserPageEntries.size() : pickerPageEntries.size();

        // Preview buttons
        for (int i = 0; i < rowCountBound; i++) {
            final int row = i;
            String rowId = String.format("%02d", i);
            addListener(builder, "PreviewBtn" + rowId, CustomUIEventBindingType.Activating, (value, ctx) -> {
                // Guards against a row index beyond the bound page.
                if (row >= rowCountBound) return;
                if (isUserCatBound) {
                    MusicBlockService.UserSample us = pickerUserPageEntries.get(row);
                    // A user sample previews at its saved pitch; library samples preview at 0.
                    service.playPreviewForPlayer(playerRef, blockKey, us.soundId(), us.pitchSemitones());
                } else {
                    service.playPreviewForPlayer(playerRef, blockKey, pickerPageEntries.get(row).soundId(), 0f);
                }
            });
        }

        // Select buttons — persist selection and return to main editor
        for (int i = 0; i < rowCountBound; i++) {
            final int row = i;
            String rowId = String.format("%02d", i);
            // Writes kit, sound id and pitch to the service, sets the local voice, then persists
            // the pattern and returns to the main page.
            addListener(builder, "SelectBtn" + rowId, CustomUIEventBindingType.Activating, (value, ctx) -> {
                if (row >= rowCountBound) return;
                if (isUserCatBound) {
                    MusicBlockService.UserSample us = pickerUserPageEntries.get(row);
                    service.setChannelKit(blockKey, pickerChannel, us.kitId(), editorActorId, editorIsAdmin);
                    simpleVoice[pickerChannel]        = us.voiceKey();
                    // The sample's name is stored as the sound id and mapped back by
                    // resolveUserSampleSoundId.
                    simpleVoiceSoundId[pickerChannel] = us.name();
                    service.setChannelSelectedSoundId(blockKey, pickerChannel, us.name());
                    service.setChannelPitchSemitones(blockKey, pickerChannel, us.pitchSemitones(), editorActorId, editorIsAdmin);
                } else {
                    MusicBlockService.SampleEntry entry = pickerPageEntries.get(row);
                    service.setChannelKit(blockKey, pickerChannel, entry.kitId(), editorActorId, editorIsAdmin);
                    // Stored as "voiceKey:variantIndex", the same form buildPickerHtml compares to
                    // mark the selected row.
                    simpleVoice[pickerChannel]        = entry.voiceKey() + ":" + entry.variantIndex();
                    simpleVoiceSoundId[pickerChannel] = entry.soundId();
                    service.setChannelSelectedSoundId(blockKey, pickerChannel, entry.soundId());
                    // Picking a library sample resets the channel pitch to 0.
                    service.setChannelPitchSemitones(blockKey, pickerChannel, 0f, editorActorId, editorIsAdmin);
                }
                hasPickedVoice[pickerChannel] = true;
                // Rewrites every armed step of the channel with the new voice token.
                persistPatternForChannel(pickerChannel);
                reopenMainEditor();
            });
        }
    }

    // ── Pitch editor ──────────────────────────────────────────────────────────

    /** Opens the pitch editor page for the given channel. */
    private void openPitchEditor(int channel, UIContext ctx) {
        // The pulse stops because the main page is being replaced.
        stopPlaybackPulse();
        pitchEditorChannel = channel;
        buildAndOpenPitchEditor();
    }

    private void buildAndOpenPitchEditor() {
        // Without a player and store the editor stays closed, with nothing logged.
        if (playerRef == null || pickerStore == null) return;
        try {
            PageBuilder pb = PageBuilder.pageForPlayer(playerRef)
                    .withLifetime(CustomPageLifetime.CanDismiss)
                    .enablePersistentElementEdits(true)
                    .fromHtml(buildPitchEditorHtml(pitchEditorChannel));
            // Every pitch id is required, so a missing one throws and the catch below reopens the
            // main editor.
            resolvePitchEditorIds(pb);
            bindPitchEditorListeners(pb);
            currentPitchEditorPage = pb.open(playerRef, pickerStore);
        } catch (Exception ex) {
            service.plugin.getLogger().atSevere().withCause(ex)
                    .log("[MusicBox] buildAndOpenPitchEditor failed — reopening main editor");
            reopenMainEditor();
        }
    }

    private String buildPitchEditorHtml(int channel) {
        float semitones = service.getChannelPitchSemitones(blockKey, channel);
        // Display and slider use the rounded value: 2.6 shows "+3", -4 shows "-4", and 0 shows
        // "0".
        int   semiInt   = Math.round(semitones);
        String semitoneLabel = semiInt > 0 ? "+" + semiInt : String.valueOf(semiInt);
        String kit  = service.getChannelKit(blockKey, channel);
        // Names the formatted sound id when one is held, otherwise "KIT / VOICE", with "-" when
        // the voice is null.
        String soundName = simpleVoiceSoundId[channel] != null
                ? formatSoundId(simpleVoiceSoundId[channel])
                : kit.toUpperCase(Locale.ROOT) + " / "
                        + (simpleVoice[channel] != null ? simpleVoice[channel].toUpperCase(Locale.ROOT) : "-");

        StringBuilder html = new StringBuilder();
        html.append("<style>\n")
            .append(".overlay { layout: middle; anchor-width: 100%; anchor-height: 100%; }\n")
            .append(".panel { anchor-width: 1340; anchor-height: 880; background-color: #0c0c0e(0.97); }\n")
            .append(".card { background-color: #141414(0.97); }\n")
            .append(".title { text-align: center; font-size: 18; font-weight: bold; color: #e0c870; }\n")
            .append(".label { color: #8090a0; vertical-align: middle; text-align: center; }\n")
            .append(".subtitle { text-align: center; color: #c0c8d0; }\n")
            .append("</style>\n")
            .append("<div id=\"PitchEditorRoot\" class=\"overlay\">\n")
            .append("  <div class=\"panel\">\n")
            .append("    <label class=\"title\" style=\"anchor-top: 12; anchor-left: 10; anchor-width: 1320; anchor-height: 26;\">SAMPLE EDITOR - CHANNEL ").append(channel + 1).append("</label>\n")
            // Sample name card
            .append("    <div class=\"card\" style=\"anchor-top: 46; anchor-left: 16; anchor-width: 1308; anchor-height: 56;\">\n")
            .append("      <label class=\"subtitle\" style=\"anchor-top: 18; anchor-left: 10; anchor-width: 1288; anchor-height: 20;\">").append(escapeHtml(soundName)).append("</label>\n")
            .append("    </div>\n")
            // Pitch controls card
            .append("    <div class=\"card\" style=\"anchor-top: 110; anchor-left: 16; anchor-width: 1308; anchor-height: 158;\">\n")
            .append("      <label class=\"label\" style=\"anchor-top: 16; anchor-left: 10; anchor-width: 1288; anchor-height: 18;\">PITCH / SEMITONES</label>\n")
            .append("      <button id=\"PitchPlayBtn\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: #1e2830\" data-hyui-hovered-bg=\"background-color: #c09820\" data-hyui-pressed-bg=\"background-color: #7a5c08\" style=\"anchor-top: 50; anchor-left: 331; anchor-width: 44; anchor-height: 44;\">></button>\n")
            .append("      <input type=\"text\" id=\"PitchSemitoneDisplay\" value=\"").append(semitoneLabel).append("\" style=\"anchor-top: 50; anchor-left: 381; anchor-width: 160; anchor-height: 44; text-align: center; font-size: 20; font-weight: bold;\" />\n")
            .append("      <button id=\"PitchMinusOctBtn\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: #1e2830\" data-hyui-hovered-bg=\"background-color: #304858\" data-hyui-pressed-bg=\"background-color: #1a2c38\" style=\"anchor-top: 50; anchor-left: 549; anchor-width: 110; anchor-height: 44;\">-OCT</button>\n")
            .append("      <button id=\"PitchMinusOneBtn\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: #1e2830\" data-hyui-hovered-bg=\"background-color: #304858\" data-hyui-pressed-bg=\"background-color: #1a2c38\" style=\"anchor-top: 50; anchor-left: 665; anchor-width: 70; anchor-height: 44;\">-1</button>\n")
            .append("      <button id=\"PitchPlusOneBtn\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: #1e2830\" data-hyui-hovered-bg=\"background-color: #304858\" data-hyui-pressed-bg=\"background-color: #1a2c38\" style=\"anchor-top: 50; anchor-left: 741; anchor-width: 70; anchor-height: 44;\">+1</button>\n")
            .append("      <button id=\"PitchPlusOctBtn\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: #1e2830\" data-hyui-hovered-bg=\"background-color: #304858\" data-hyui-pressed-bg=\"background-color: #1a2c38\" style=\"anchor-top: 50; anchor-left: 817; anchor-width: 110; anchor-height: 44;\">+OCT</button>\n")
            .append("      <label class=\"label\" style=\"anchor-top: 114; anchor-left: 298; anchor-width: 56; anchor-height: 18;\">-12</label>\n")
            .append("      <label class=\"label\" style=\"anchor-top: 114; anchor-left: 628; anchor-width: 52; anchor-height: 18;\">0</label>\n")
            .append("      <label class=\"label\" style=\"anchor-top: 114; anchor-left: 954; anchor-width: 56; anchor-height: 18;\">+12</label>\n")
            .append("      <input type=\"range\" id=\"PitchSlider\" min=\"-12\" max=\"12\" value=\"").append(semiInt).append("\" step=\"1\" style=\"anchor-top: 136; anchor-left: 354; anchor-width: 600; anchor-height: 8;\" />\n")
            .append("    </div>\n")
            // Bottom buttons
            .append("    <button id=\"PitchBackBtn\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: #141414\" data-hyui-hovered-bg=\"background-color: #304858\" data-hyui-pressed-bg=\"background-color: #1a2c38\" style=\"anchor-top: 792; anchor-left: 440; anchor-width: 220; anchor-height: 44;\">BACK</button>\n")
            .append("    <button id=\"PitchSaveAsBtn\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: #2a6020\" data-hyui-hovered-bg=\"background-color: #3a8030\" data-hyui-pressed-bg=\"background-color: #1a4010\" style=\"anchor-top: 792; anchor-left: 680; anchor-width: 220; anchor-height: 44;\">SAVE AS</button>\n")
            .append("  </div>\n")
            .append("</div>\n");
        return html.toString();
    }

    /**
     * Cleared and refilled on every build; any missing id throws IllegalStateException.
     */
    private void resolvePitchEditorIds(PageBuilder builder) {
        Set<String> keys = builder.getElementRegistry().keySet();
        resolvedPitchEditorIds.clear();
        String[] required = {
            "PitchSemitoneDisplay",
            "PitchMinusOctBtn", "PitchMinusOneBtn",
            "PitchPlusOneBtn",  "PitchPlusOctBtn",
            "PitchSlider",
            "PitchPlayBtn",
            "PitchBackBtn", "PitchSaveAsBtn"
        };
        for (String id : required) {
            resolvedPitchEditorIds.put(id, resolveBuilderId(keys, id));
        }
    }

    /**
     * These listeners bind with resolved ids rather than logical names.
     */
    private void bindPitchEditorListeners(PageBuilder builder) {
        // ▶ Play button — normal pitch preview
        addListener(builder, resolvedPitchEditorIds.get("PitchPlayBtn"),
                CustomUIEventBindingType.Activating, (value, ctx) -> {
                    String rawId = simpleVoiceSoundId[pitchEditorChannel];
                    String actualSoundId;
                    // An explicit id is used, with a user sample's name mapped back to its sound
                    // id.
                    if (rawId != null && !rawId.isBlank()) {
                        actualSoundId = resolveUserSampleSoundId(rawId);
                    } else {
                        // Default kit voice — no explicit sound selected, pick something real from this voice
                        String voice = simpleVoice[pitchEditorChannel];
                        if (voice == null || voice.isBlank()) return;
                        // Without an explicit id, the first sample listed for the lowercased voice
                        // string plays; the button does nothing when none is listed.
                        List<MusicBlockService.SampleEntry> samples =
                                service.getAllSamplesForVoices(Collections.singletonList(voice.toLowerCase(Locale.ROOT)));
                        if (samples.isEmpty()) return;
                        actualSoundId = samples.get(0).soundId();
                    }
                    // The pitch comes from the service at click time.
                    float semitones = service.getChannelPitchSemitones(blockKey, pitchEditorChannel);
                    service.playPreviewForPlayer(playerRef, blockKey, actualSoundId, semitones);
                });

        // BACK
        addListener(builder, resolvedPitchEditorIds.get("PitchBackBtn"),
                CustomUIEventBindingType.Activating, (value, ctx) -> {
                    // Cleared before the reopen so the new main page's pulse is not held back.
                    currentPitchEditorPage = null;
                    reopenMainEditor();
                });

        // SAVE AS
        addListener(builder, resolvedPitchEditorIds.get("PitchSaveAsBtn"),
                CustomUIEventBindingType.Activating, (value, ctx) ->
                        openSaveDialog(pitchEditorChannel));

        // -OCT, -1, +1, +OCT
        addListener(builder, resolvedPitchEditorIds.get("PitchMinusOctBtn"),
                CustomUIEventBindingType.Activating, (value, ctx) -> {
                    float current = service.getChannelPitchSemitones(blockKey, pitchEditorChannel);
                    // Clamped to -12: from -3, -OCT gives max(-12, -15) = -12; from 5 it gives -7.
                    float next    = Math.max(-12f, current - 12f);
                    service.setChannelPitchSemitones(blockKey, pitchEditorChannel, next, editorActorId, editorIsAdmin);
                    updatePitchDisplay(ctx, Math.round(next));
                });
        addListener(builder, resolvedPitchEditorIds.get("PitchMinusOneBtn"),
                CustomUIEventBindingType.Activating, (value, ctx) -> {
                    float current = service.getChannelPitchSemitones(blockKey, pitchEditorChannel);
                    // Single steps clamp at -12 too.
                    float next    = Math.max(-12f, current - 1f);
                    service.setChannelPitchSemitones(blockKey, pitchEditorChannel, next, editorActorId, editorIsAdmin);
                    updatePitchDisplay(ctx, Math.round(next));
                });
        addListener(builder, resolvedPitchEditorIds.get("PitchPlusOneBtn"),
                CustomUIEventBindingType.Activating, (value, ctx) -> {
                    float current = service.getChannelPitchSemitones(blockKey, pitchEditorChannel);
                    // Single steps clamp at +12.
                    float next    = Math.min(12f, current + 1f);
                    service.setChannelPitchSemitones(blockKey, pitchEditorChannel, next, editorActorId, editorIsAdmin);
                    updatePitchDisplay(ctx, Math.round(next));
                });
        addListener(builder, resolvedPitchEditorIds.get("PitchPlusOctBtn"),
                CustomUIEventBindingType.Activating, (value, ctx) -> {
                    float current = service.getChannelPitchSemitones(blockKey, pitchEditorChannel);
                    // From 5, +OCT gives min(12, 17) = 12.
                    float next    = Math.min(12f, current + 12f);
                    service.setChannelPitchSemitones(blockKey, pitchEditorChannel, next, editorActorId, editorIsAdmin);
                    updatePitchDisplay(ctx, Math.round(next));
                });

        // Slider drag
        addListener(builder, resolvedPitchEditorIds.get("PitchSlider"),
                CustomUIEventBindingType.ValueChanged, (value, ctx) -> {
                    // A failed parse becomes 0; the value is clamped to -12..12 before it is
                    // stored.
                    int semi = parseIntSafe(value, 0);
                    semi = Math.max(-12, Math.min(12, semi));
                    service.setChannelPitchSemitones(blockKey, pitchEditorChannel, semi, editorActorId, editorIsAdmin);
                    int finalSemi = semi;
                    String label = finalSemi > 0 ? "+" + finalSemi : String.valueOf(finalSemi);
                    ctx.editById(resolvedPitchEditorIds.get("PitchSemitoneDisplay"), TextFieldBuilder.class, b -> b.withValue(label));
                    ctx.editById(resolvedPitchEditorIds.get("PitchSlider"), SliderBuilder.class, b -> b.withValue(finalSemi));
                    ctx.updatePage(false);
                });
    }

    /**
     * A picked user sample is kept as its name (see SelectBtn). Gives the sound id of this actor's
     * sample with exactly that name, or the value itself when no name matches.
     */
    private String resolveUserSampleSoundId(String nameOrSoundId) {
        // Names match exactly and case-sensitively, and the first match wins. A library sound id
        // matches no name and is returned unchanged.
        for (MusicBlockService.UserSample us : service.getUserSamples(editorActorId)) {
            if (nameOrSoundId.equals(us.name())) return us.soundId();
        }
        return nameOrSoundId;
    }

    /** Updates the pitch display label and slider after a non-slider pitch change. */
    private void updatePitchDisplay(UIContext ctx, int semiInt) {
        // Positive values get a "+" sign; 0 and negatives are shown as is.
        String label = semiInt > 0 ? "+" + semiInt : String.valueOf(semiInt);
        ctx.editById(resolvedPitchEditorIds.get("PitchSemitoneDisplay"), TextFieldBuilder.class, b -> b.withValue(label));
        ctx.editById(resolvedPitchEditorIds.get("PitchSlider"), SliderBuilder.class, b -> b.withValue(semiInt));
        ctx.updatePage(false);
    }

    // ── Save dialog ───────────────────────────────────────────────────────────

    private void openSaveDialog(int channel) {
        saveDialogChannel = channel;
        buildAndOpenSaveDialog();
    }

    private void buildAndOpenSaveDialog() {
        // Without a player and store nothing opens.
        if (playerRef == null || pickerStore == null) return;
        try {
            PageBuilder builder = PageBuilder.pageForPlayer(playerRef)
                    .withLifetime(CustomPageLifetime.CanDismiss)
                    .enablePersistentElementEdits(true)
                    .fromHtml(buildSaveDialogHtml(saveDialogChannel));
            resolveSaveDialogIds(builder);
            bindSaveDialogListeners(builder);
            // Set only after a successful open; it holds back the pulse's page pushes while the
            // dialog is shown.
            currentSaveDialogPage = builder.open(playerRef, pickerStore);
        } catch (Exception e) {
            // A failure here only logs; no fallback page is opened.
            service.plugin.getLogger().atWarning().log("[MusicBox][SaveDialog] build failed: " + e.getMessage());
        }
    }

    /**
     * The subtitle shows the raw held sound id, which can be a user sample's name, with kit and
     * rounded pitch, such as "SFX_MM_Kick_04 | kit: ... | pitch: 3st".
     */
    private String buildSaveDialogHtml(int channel) {
        String soundId = simpleVoiceSoundId[channel] == null ? "" : simpleVoiceSoundId[channel];
        String kitId   = service.getChannelKit(blockKey, channel);
        String voiceKey = simpleVoice[channel] == null ? "" : simpleVoice[channel];
        float pitch    = service.getChannelPitchSemitones(blockKey, channel);

        String subtitle = soundId.isEmpty()
                ? "(no sample selected)"
                : soundId + " | kit: " + kitId + " | pitch: " + Math.round(pitch) + "st";

        StringBuilder html = new StringBuilder();
        html.append("<style>\n")
            .append(".overlay { layout: middle; anchor-width: 100%; anchor-height: 100%; }\n")
            .append(".panel { anchor-width: 1340; anchor-height: 880; background-color: #0c0c0e(0.97); }\n")
            .append(".title { text-align: center; font-size: 18; font-weight: bold; color: #e0c870; }\n")
            .append(".card { background-color: #12151a; }\n")
            .append(".label { color: #8090a0; vertical-align: middle; }\n")
            .append("</style>\n")
            .append("<div id=\"SaveDialogRoot\" class=\"overlay\">\n")
            .append("  <div class=\"panel\">\n")
            .append("    <label class=\"title\" style=\"anchor-top: 12; anchor-left: 10; anchor-width: 1320; anchor-height: 28;\">SAVE SAMPLE - CHANNEL ").append(channel + 1).append("</label>\n")
            .append("    <div class=\"card\" style=\"anchor-top: 46; anchor-left: 20; anchor-width: 1300; anchor-height: 56;\">\n")
            .append("      <label class=\"label\" style=\"anchor-top: 14; anchor-left: 20; anchor-width: 1260; anchor-height: 28;\">").append(escapeHtml(subtitle)).append("</label>\n")
            .append("    </div>\n")
            .append("    <div class=\"card\" style=\"anchor-top: 110; anchor-left: 20; anchor-width: 1300; anchor-height: 112;\">\n")
            .append("      <label class=\"label\" style=\"anchor-top: 16; anchor-left: 20; anchor-width: 300; anchor-height: 18;\">SAMPLE NAME</label>\n")
            .append("      <input type=\"text\" id=\"SaveNameInput\" value=\"\" style=\"anchor-top: 44; anchor-left: 350; anchor-width: 600; anchor-height: 36;\" />\n")
            .append("    </div>\n")
            .append("    <button id=\"SaveCancelBtn\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: #141414\" data-hyui-hovered-bg=\"background-color: #304858\" data-hyui-pressed-bg=\"background-color: #1a2c38\" style=\"anchor-top: 792; anchor-left: 440; anchor-width: 220; anchor-height: 44;\">CANCEL</button>\n")
            .append("    <button id=\"SaveConfirmBtn\" class=\"custom-textbutton\" data-hyui-default-bg=\"background-color: #2a6020\" data-hyui-hovered-bg=\"background-color: #3a8030\" data-hyui-pressed-bg=\"background-color: #1a4010\" style=\"anchor-top: 792; anchor-left: 680; anchor-width: 220; anchor-height: 44;\">CONFIRM</button>\n")
            .append("  </div>\n")
            .append("</div>\n");
        return html.toString();
    }

    private void resolveSaveDialogIds(PageBuilder builder) {
        Set<String> keys = builder.getElementRegistry().keySet();
        resolvedSaveDialogIds.clear();
        // Each of the three ids is required; a missing one throws and the build's catch logs it.
        for (String id : new String[]{"SaveNameInput", "SaveCancelBtn", "SaveConfirmBtn"}) {
            resolvedSaveDialogIds.put(id, resolveBuilderId(keys, id));
        }
    }

    private void bindSaveDialogListeners(PageBuilder builder) {
        // Capture name via FocusLost (fires when field loses focus)
        addListener(builder, resolvedSaveDialogIds.get("SaveNameInput"),
                CustomUIEventBindingType.FocusLost, (value, ctx) -> {
                    // Keeps the last typed name in case the field's value reads blank at confirm.
                    pendingSaveName = value == null ? "" : String.valueOf(value).trim();
                });

        // CANCEL — back to pitch editor
        addListener(builder, resolvedSaveDialogIds.get("SaveCancelBtn"),
                CustomUIEventBindingType.Activating, (value, ctx) -> {
                    // Cancel returns to a freshly built pitch editor for the same channel.
                    currentSaveDialogPage = null;
                    buildAndOpenPitchEditor();
                });

        // CONFIRM — save and return to main editor
        addListener(builder, resolvedSaveDialogIds.get("SaveConfirmBtn"),
                CustomUIEventBindingType.Activating, (value, ctx) -> {
                    // Prefer the field's current value; fall back to the last FocusLost value
                    String rawName = ctx
                            .getValue(resolvedSaveDialogIds.get("SaveNameInput"))
                            .map(String::valueOf)
                            .orElse("");
                    // The field value wins, then the last captured name, then a default: channel
                    // index 2 gets "My Sample 3".
                    String name = (rawName != null && !rawName.isBlank())
                            ? rawName.trim()
                            : pendingSaveName;
                    if (name == null || name.isBlank()) {
                        name = "My Sample " + (saveDialogChannel + 1);
                    }
                    // Truncate to 32 chars
                    if (name.length() > 32) name = name.substring(0, 32);
                    // A channel without an explicit sound saves with an empty sound id, and a
                    // picked user sample's name is resolved back to its sound id. The remaining
                    // fields come from the channel's current kit, voice and pitch.
                    String soundId  = resolveUserSampleSoundId(
                            simpleVoiceSoundId[saveDialogChannel] == null ? "" : simpleVoiceSoundId[saveDialogChannel]);
                    // The kit, voice and pitch are read from the channel's current state at
                    // confirm time.
                    String kitId    = service.getChannelKit(blockKey, saveDialogChannel);
                    String voiceKey = simpleVoice[saveDialogChannel] == null ? "" : simpleVoice[saveDialogChannel];
                    float  pitch    = service.getChannelPitchSemitones(blockKey, saveDialogChannel);
                    // Saved under this actor, so it appears on that actor's USER tab.
                    service.saveUserSample(editorActorId,
                            new MusicBlockService.UserSample(name, soundId, kitId, voiceKey, pitch));
                    // The captured name is cleared so the next dialog starts empty.
                    pendingSaveName = "";
                    currentSaveDialogPage = null;
                    reopenMainEditor();
                });
    }

    // ── Shared reopen helper ──────────────────────────────────────────────────

    private void reopenMainEditor() {
        // The order matters: cancel the pulse, bump the generation so ticks already queued skip
        // updatePage, then clear the side-page fields so the new main page's pulse and buttons
        // work.
        stopPlaybackPulse();       // cancel pulse before opening main editor page
        this.pulseGeneration++;    // invalidate any in-flight pulse lambdas
        currentPickerPage      = null;
        currentPitchEditorPage = null;
        currentSaveDialogPage  = null;
        service.plugin.getLogger().atInfo().log("[MusicBox][REOPEN] called playerRef=" + playerRef + " store=" + pickerStore);
        // Without a player and store there is nothing to open.
        if (playerRef == null || pickerStore == null) return;
        // The rebuilt page draws plain step buttons, so no highlight can be recorded yet.
        for (int i = 0; i < VISIBLE_SLOTS; i++) lastHighlightedStep.set(i, -1);
        try {
            // build reloads everything from the service, so changes made on side pages show up on
            // return.
            build(playerRef).open(playerRef, pickerStore);
            service.plugin.getLogger().atInfo().log("[MusicBox][REOPEN] open() returned OK");
        } catch (Exception ex) {
            service.plugin.getLogger().atSevere().withCause(ex).log("[MusicBox][REOPEN] open() threw");
        }
    }

    /** Cancels the playback pulse scheduled task if running. */
    private void stopPlaybackPulse() {
        if (pulseTask != null) {
            // cancel(false) lets a tick already running finish; world tasks it queued still run
            // and are held back by the alive and generation checks.
            pulseTask.cancel(false);
            pulseTask = null;
        }
    }

    /**
     * Blank, null and REST_TOKEN give REST_TOKEN; any other token is uppercased, so "bd:2" becomes
     * "BD:2" and "~" stays "~".
     */
    private static String decorateToken(String token) {
        if (token == null || token.isBlank() || REST_TOKEN.equals(token)) {
            return REST_TOKEN;
        }
        return token.toUpperCase(Locale.ROOT);
    }

    private static int parseIntSafe(Object raw, int fallback) {
        if (raw == null) {
            return fallback;
        }
        // A Number is rounded with Math.round and then cast to int.
        if (raw instanceof Number n) {
            return (int) Math.round(n.doubleValue());
        }
        String text = String.valueOf(raw).trim();
        try {
            // "42" gives 42, "42.6" gives 43 through the decimal retry, and "abc" gives the
            // fallback.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            try {
                return (int) Math.round(Double.parseDouble(text));
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
    }
}

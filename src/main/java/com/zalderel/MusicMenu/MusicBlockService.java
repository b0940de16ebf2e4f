package com.zalderel.MusicMenu;

import au.ellie.hyui.builders.PageBuilder;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.math.vector.Vector3i;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.protocol.packets.world.PlaySoundEvent3D;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEventLayer;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

public class MusicBlockService {
  /**
   * migratePersistenceData steps schema versions 0, 1 and 2 up to this value; a file with any
   * other version after those steps is rejected and nothing is loaded from it.
   */
  private static final int PERSISTENCE_SCHEMA_VERSION = 3;
  /**
   * Compared case-insensitively with the block type id, both when a player uses a block and when a
   * playing block is checked to still exist.
   */
  private static final String MUSIC_BLOCK_ID = "Music_Controller_Block";

  // ── Timing — Sequencer ───────────────────────────────────────────────────
  private static final long TICK_MS = 5;
  /**
   * Every tick queues all hits that fire before now plus this window, so notes sit in the
   * precision queue for up to 150 ms before they fire.
   */
  private static final long LOOKAHEAD_NS = 150_000_000L;
  /**
   * A block's cached validity result is reused for this long before another world check is queued.
   */
  private static final long BLOCK_VALIDITY_TTL_NS = 500_000_000L;
  /**
   * A player's selected block counts for two minutes after selectedAtMs; getEditingBlock drops it
   * lazily and maintenance drops it every 30 s.
   */
  private static final long EDIT_TIMEOUT_MS = 120_000L;

  // ── Other ─────────────────────────────────────────────────────────────────
  private static final int MAX_PATTERN_TOKENS = 256;
  /**
   * Both the initial delay and the period of runMaintenance.
   */
  private static final long MAINTENANCE_MS = 30_000L;
  /**
   * togglePlayback answers LIMIT_REACHED when starting would exceed this many blocks playing at
   * once; stopping is never limited.
   */
  private static final int MAX_ACTIVE_SESSIONS = 128;
  /**
   * Above this count pruneStoredSessionsIfNeeded removes the least recently updated sessions that
   * are not playing.
   */
  private static final int MAX_STORED_SESSIONS = 2048;
  /**
   * When soundIndexCache or invalidSoundIds grows past this size, boundSoundCaches clears that
   * whole set, and entries are then rebuilt on demand.
   */
  private static final int MAX_SOUND_CACHE = 2048;
  /**
   * Minimum gap between unforced saves, measured from lastPersistenceWriteMs.
   */
  private static final long MIN_PERSISTENCE_FLUSH_MS = 10_000L;
  /**
   * Every session built here holds this many channels, and the channel setters check indices
   * against this value.
   */
  static final int CHANNEL_COUNT = 32;
  /**
   * Used for new sessions and when a stored bpm is zero or negative.
   */
  static final int DEFAULT_BPM = 130;
  /**
   * setBpm and loading clamp into this range; for example 20 becomes 40 and 500 becomes 300.
   */
  static final int MIN_BPM = 40;
  static final int MAX_BPM = 300;
  /**
   * clampVolume keeps channel volumes in 0..1 and maps NaN or infinite values to
   * DEFAULT_CHANNEL_VOLUME.
   */
  static final float MIN_CHANNEL_VOLUME = 0f;
  static final float MAX_CHANNEL_VOLUME = 1f;
  static final float DEFAULT_CHANNEL_VOLUME = 1f;
  /**
   * Supplies the data directory and the logger.
   */
  final MusicMenuPlugin plugin;
  /**
   * Pretty-printed Gson shared by session persistence and the DrumKitRegistry.
   */
  private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
  /**
   * music-sessions.json in the plugin data directory; saves write a .tmp sibling and then move it
   * over this path.
   */
  private final Path persistencePath;
  private final DrumKitRegistry kitRegistry;
  /**
   * Every change builds a new SessionData record and puts it here, rather than mutating the stored
   * one, so a reader such as the sequencer tick always sees a whole old or a whole new session.
   */
  private final Map<BlockKey, SessionData> sessionsByBlock = new ConcurrentHashMap<>();
  /**
   * The block each player last selected, keyed by the player's entity reference; commands such as
   * setPattern and clearPattern act on it.
   */
  private final Map<Ref<EntityStore>, EditingBlock> editingBlockByPlayer = new ConcurrentHashMap<>();
  /**
   * Membership means the block is playing; dispatch, playToken and particle spawning check it so
   * notes already queued go silent after a stop.
   */
  private final Set<BlockKey> activeSessions = ConcurrentHashMap.newKeySet();
  /**
   * Timing and visual state for each playing block, created when playback starts and removed when
   * it stops.
   */
  private final Map<BlockKey, ChannelPlaybackState> playbackStates = new ConcurrentHashMap<>();
  /**
   * Time of the last accepted toggle, used to ignore repeat toggles within 220 ms.
   */
  private final Map<BlockKey, Long> lastToggleAtMsByBlock = new ConcurrentHashMap<>();
  /**
   * Time of the last particle burst per block, limiting bursts to one per 100 ms.
   */
  private final Map<BlockKey, Long> lastParticleNsByBlock = new ConcurrentHashMap<>();
  /**
   * Player position captured for each test key; the presence of an entry is what makes a test key
   * count as valid.
   */
  private final Map<BlockKey, PlaybackTarget> testPlaybackTargets = new ConcurrentHashMap<>();
  /**
   * Sound event id to asset index. computeIfAbsent on a ConcurrentHashMap stores nothing when
   * lookupSoundIndex returns null, so misses are looked up again on the next request.
   */
  private final Map<String, Integer> soundIndexCache = new ConcurrentHashMap<>();
  /**
   * Ids found to have no usable sound; playToken returns early for them and scheduleNote never
   * prebuilds a packet for them.
   */
  private final Set<String> invalidSoundIds = ConcurrentHashMap.newKeySet();
  /**
   * These sets make each warning or info line be logged only the first time its key is added.
   */
  private final Set<String> loggedSoundIdMisses = ConcurrentHashMap.newKeySet();
  private final Set<String> loggedSoundIdHits = ConcurrentHashMap.newKeySet();
  private final Set<String> loggedFallbackSoundHits = ConcurrentHashMap.newKeySet();
  private final Set<String> loggedUnknownTokens = ConcurrentHashMap.newKeySet();
  /**
   * Plain HashMap filled only by registerAmbientAliases in the constructor and only read
   * afterwards.
   */
  private final Map<String, SoundAlias> aliasMap = new HashMap<>();
  /**
   * Missing entries read as 100% through getMasterVolumePercent.
   */
  private final Map<BlockKey, Integer> masterVolumePercentByBlock = new ConcurrentHashMap<>();
  /**
   * Missing entries read as 0%, meaning no swing.
   */
  private final Map<BlockKey, Integer> swingPercentByBlock = new ConcurrentHashMap<>();

  /**
   * Returns a one-element array with the channel's current token, or an empty array when nothing
   * is playing, the channel is out of range, or the token is blank or "-".
   */
  public String[] getCurrentPlaybackTokens(BlockKey key, int channel) {
    ChannelPlaybackState state = this.playbackStates.get(key);
    if (state == null || channel < 0 || channel >= state.currentVisualTokens.length) return new String[0];
    String token = state.currentVisualTokens[channel];
    if (token == null || token.isBlank() || "-".equals(token)) return new String[0];
    return new String[]{token};
  }

  /**
   * Parsed patterns keyed by normalized pattern text. The third constructor argument makes the
   * LinkedHashMap access-ordered, so removeEldestEntry evicts the least recently used pattern.
   */
  private final Map<String, MusicMiniNotation.Pattern> patternCache = Collections.synchronizedMap(
          new LinkedHashMap<>(256, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, MusicMiniNotation.Pattern> e) {
              // Evicts once a put makes the cache hold more than 2048 patterns.
              return this.size() > 2048;
            }
          });
  /**
   * At most one open editor per actor UUID string; opening another one force-closes the previous
   * editor first.
   */
  private final Map<String, MusicBlockEditorHyUI> activeEditors = new ConcurrentHashMap<>();
  /**
   * Together with blockValidityCache, holds the nanoTime of the last check and its result for
   * isMusicBlockStillValidCached.
   */
  private final Map<BlockKey, Long> blockValidityCheckedNs = new ConcurrentHashMap<>();
  private final Map<BlockKey, Boolean> blockValidityCache = new ConcurrentHashMap<>();
  /**
   * Player lists per world name. Sound packets go only to these lists; the tick refreshes them on
   * the world thread once per second and togglePlayback primes them when playback starts.
   */
  private final Map<String, List<PlayerRef>> cachedPlayerRefs = new ConcurrentHashMap<>();
  private volatile long lastPlayerRefreshNs = 0;
  // ── Sequencer executor ────────────────────────────────────────────────────
  private final ScheduledExecutorService sequencerExecutor =
          Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "MusicBox-Seq");
            t.setDaemon(true);
            t.setPriority(Thread.MAX_PRIORITY - 1);
            return t;
          });
  // ── Precision timer queue ─────────────────────────────────────────────────
  private final PriorityBlockingQueue<TimedNote> precisionQueue = new PriorityBlockingQueue<>();
  /**
   * Guards ensurePrecisionTimerThread so at most one precision timer thread runs at a time.
   */
  private final AtomicBoolean precisionTimerActive = new AtomicBoolean(false);
  /**
   * Runs sound-cache warming and the playToken path for notes that had no prebuilt packet, keeping
   * asset scans off the precision timer thread.
   */
  private final ExecutorService soundExecutor =
          Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "MusicBox-Sound");
            t.setDaemon(true);
            return t;
          });
  /**
   * Builds editor pages away from the world thread; the world thread only sends the finished page.
   */
  private final ExecutorService uiExecutor =
          Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "MusicBox-UI");
            t.setDaemon(true);
            return t;
          });
  private final ScheduledExecutorService maintenanceExecutor =
          Executors.newSingleThreadScheduledExecutor();
  /**
   * A single thread, so at most one save runs at a time.
   */
  private final ExecutorService persistenceExecutor = Executors.newSingleThreadExecutor();
  /**
   * Set by every change and cleared at the start of a save; a change made during a save sets it
   * again.
   */
  private final AtomicBoolean persistenceDirty = new AtomicBoolean(false);
  /**
   * Guarantees at most one save task waits in persistenceExecutor.
   */
  private final AtomicBoolean persistenceWriteScheduled = new AtomicBoolean(false);
  private volatile long lastPersistenceWriteMs = 0L;
  // ── Timer resolution ──────────────────────────────────────────────────────
  private final AtomicBoolean timerResolutionActive = new AtomicBoolean(false);

  // ── Timing diagnostics ────────────────────────────────────────────────────
  private static final boolean DEBUG_TIMING = false;
  private volatile long lastTickNs = 0;

  /**
   * The kit registry and aliases must exist before loadSessionsFromDisk, because sanitizing loaded
   * channels counts unknown tokens through resolveAlias.
   */
  public MusicBlockService(MusicMenuPlugin plugin) {
    this.plugin = plugin;
    this.persistencePath = plugin.getDataDirectory().resolve("music-sessions.json");
    this.kitRegistry = new DrumKitRegistry(gson);
    this.registerAmbientAliases();
    // This also fills userSamplesByActorId, which is declared near the end of the class; all field
    // initializers run before this body, so that map already exists.
    this.loadSessionsFromDisk();
    // ── Start sequencer ──────────────────────────────────────────────────
    sequencerExecutor.scheduleAtFixedRate(
            this::runSequencerTick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    maintenanceExecutor.scheduleAtFixedRate(
            this::runMaintenance, MAINTENANCE_MS, MAINTENANCE_MS, TimeUnit.MILLISECONDS);
  }

  public void shutdown() {
    // The sequencer stops first so no new notes are queued; clearing activeSessions then makes
    // queued notes drop and lets the precision timer loop end.
    sequencerExecutor.shutdownNow();
    this.activeSessions.clear();
    this.activeEditors.values().forEach(MusicBlockEditorHyUI::forceClose);
    this.precisionQueue.clear();
    this.soundExecutor.shutdownNow();
    this.uiExecutor.shutdownNow();
    this.maintenanceExecutor.shutdownNow();
    // A forced flush queues a save even inside the 10 s throttle, then shutdown lets that queued
    // task run while refusing new ones.
    this.flushPersistenceIfDirtyAsync(true);
    this.persistenceExecutor.shutdown();
    try {
      // Waits up to 3 seconds for the queued save before interrupting it.
      if (!this.persistenceExecutor.awaitTermination(3L, TimeUnit.SECONDS)) this.persistenceExecutor.shutdownNow();
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      this.persistenceExecutor.shutdownNow();
    }
    // A final synchronous save of the whole map, written whether or not anything is dirty.
    this.saveSessionsToDisk();
  }

  /**
   * Returns true as soon as the check is queued on the world thread, even when the target turns
   * out not to be a music block.
   */
  public boolean onMusicBlockUse(Player player, BlockPosition targetBlock) {
    if (player != null && targetBlock != null) {
      World world = player.getWorld();
      if (world == null) return false;
      Vector3i target = this.toVector3i(targetBlock);
      world.execute(() -> this.tryOpenEditorForTarget(player, world, target));
      return true;
    }
    return false;
  }

  private Vector3i toVector3i(BlockPosition blockPosition) {
    return blockPosition == null ? null : new Vector3i(blockPosition.x, blockPosition.y, blockPosition.z);
  }

  /**
   * Records the selection before the ownership check, so a non-owner's later commands still target
   * this block and are refused by their own ownership checks.
   */
  private boolean tryOpenEditorForTarget(Player player, World world, Vector3i target) {
    if (target == null) return false;
    BlockType blockType = world.getBlockType(target);
    if (blockType != null && blockType.getId() != null) {
      if (!MUSIC_BLOCK_ID.equalsIgnoreCase(blockType.getId())) return false;
      // Test keys use the world name "__test__", so a real world key never matches isTestKey.
      BlockKey key = BlockKey.from(world.getName(), target);
      this.editingBlockByPlayer.put(player.getReference(), new EditingBlock(key, System.currentTimeMillis()));
      ActorContext actor = this.resolveActorContext(player, world);
      if (this.isOwnerRestricted(key, actor)) {
        player.sendMessage(Message.raw("[MusicBox] You do not own this music block."));
        return true;
      }
      this.openEditorOnWorldThread(player, world, key);
      return true;
    }
    return false;
  }

  /**
   * The pattern always goes to channel 0. It is trimmed on the calling thread, and the actor and
   * ownership are resolved on the world thread.
   */
  public void setPattern(Player player, String rawPattern) {
    EditingBlock eb = this.getEditingBlock(player.getReference());
    if (eb == null) {
      player.sendMessage(Message.raw("[MusicBox] Use (F) a Music Controller Block first."));
    } else {
      World world = player.getWorld();
      if (world != null) {
        String pattern = rawPattern.trim();
        world.execute(
                () -> {
                  ActorContext actor = this.resolveActorContext(player, world);
                  PatternApplyResult result =
                          this.applyPatternForBlock(eb.key, pattern, actor.id(), actor.isAdmin());
                  player.sendMessage(Message.raw("[MusicBox] " + result.message()));
                });
      }
    }
  }

  /**
   * Clears all channels of the selected block, not only channel 0, and stops its playback.
   */
  public void clearPattern(Player player) {
    EditingBlock eb = this.getEditingBlock(player.getReference());
    if (eb == null) {
      player.sendMessage(Message.raw("[MusicBox] Use (F) a Music Controller Block first."));
    } else {
      World world = player.getWorld();
      if (world != null) {
        world.execute(
                () -> {
                  ActorContext actor = this.resolveActorContext(player, world);
                  ActionResult result =
                          this.clearPatternForBlock(eb.key, actor.id(), actor.isAdmin());
                  player.sendMessage(Message.raw("[MusicBox] " + result.message()));
                });
      }
    }
  }

  /**
   * A player with a real block selected gets that block's editor; otherwise a per-player test
   * session is created that plays at the player's current position.
   */
  public void openTestEditor(Player player) {
    World world = player.getWorld();
    if (world == null) {
      player.sendMessage(Message.raw("[MusicBox] You must be in a world to use this."));
    } else {
      EditingBlock existing = this.editingBlockByPlayer.get(player.getReference());
      // Reads the map directly, so a selection older than EDIT_TIMEOUT_MS that maintenance has not
      // yet removed still counts here.
      if (existing != null && !this.isTestKey(existing.key)) {
        this.openEditor(player, world, existing.key);
      } else {
        // The test key is built from the hash code of the player's entity reference with y and z
        // of 0.
        BlockKey testKey =
                new BlockKey("__test__", player.getReference().hashCode(), 0, 0);
        PlaybackTarget playbackTarget =
                this.resolvePlayerPlaybackTarget(player, world);
        // Replaced on every open, so test playback follows the player's latest position.
        this.testPlaybackTargets.put(testKey, playbackTarget);
        long now = System.currentTimeMillis();
        // putIfAbsent keeps an existing test session and its patterns across reopenings.
        this.sessionsByBlock.putIfAbsent(
                testKey,
                new SessionData(
                        createEmptyChannels(now),
                        this.resolveActorContext(player, world).id(),
                        DEFAULT_BPM,
                        "default"));
        this.masterVolumePercentByBlock.putIfAbsent(testKey, 100);
        this.editingBlockByPlayer.put(
                player.getReference(), new EditingBlock(testKey, now));
        this.openEditor(player, world, testKey);
      }
    }
  }

  /**
   * Plays a sound only to the requesting player at their position. It tries a direct or fuzzy
   * match first, then drum keyword and scored fallbacks, then a fixed fallback list; explicit
   * SFX_MM_ queries get no fallback.
   */
  public ActionResult playDebugSound(Player player, String query) {
    if (player == null) return new ActionResult(false, "Player context was not available.");
    World world = player.getWorld();
    if (world == null) return new ActionResult(false, "You must be in a world to use this.");
    String needle = query == null ? "" : query.trim();
    if (needle.isBlank()) return new ActionResult(false, "Usage: /playsound <SFX_MM_* id or sample fragment>");

    // canonicalSoundId lowercases and strips leading '*', so "*SFX_MM_Kick" counts as an explicit
    // MM query.
    boolean explicitMmQuery = canonicalSoundId(needle).startsWith("sfx_mm_");

    DebugSoundMatch match = this.resolveDebugSoundMatch(needle);
    // An index of zero or less is treated as no match throughout this class.
    if (match != null && match.index() > 0) {
      PlaybackTarget target = this.resolvePlayerPlaybackTarget(player, world);
      int idx = match.index();
      // The sound is played later on the world thread, so the success message is returned before
      // the sound is heard.
      world.execute(
              () ->
                      SoundUtil.playSoundEvent3dToPlayer(
                              player.getReference(),
                              idx,
                              SoundCategory.SFX,
                              target.x(),
                              target.y(),
                              target.z(),
                              1.0F,
                              1.0F,
                              world.getEntityStore().getStore()));
      return new ActionResult(
              true, "Played sound: resolved='" + match.resolvedId() + "' idx=" + idx + " (query='" + needle + "').");
    }

    // An unmatched MM id reports how many MM and total events are loaded instead of playing some
    // other sound.
    if (explicitMmQuery) {
      int loadedMmCount = countLoadedSoundEventsByPrefix("sfx_mm_");
      int loadedTotal = SoundEvent.getAssetMap().getAssetMap().size();
      return new ActionResult(
              false,
              "MM SoundEvent id not loaded: '"
                      + needle
                      + "'. Loaded SoundEvents="
                      + loadedTotal
                      + ", SFX_MM_*="
                      + loadedMmCount
                      + ". No vanilla fallback was used for this explicit MM id.");
    }

    // An empty unresolved id means drum hints are taken from the query alone.
    DebugSoundMatch fallback = this.resolveFallbackSoundMatch(needle, "");
    if (fallback == null || fallback.index() <= 0) fallback = this.resolveGuaranteedFallbackSoundMatch();
    if (fallback != null && fallback.index() > 0) {
      PlaybackTarget target = this.resolvePlayerPlaybackTarget(player, world);
      int idx = fallback.index();
      world.execute(
              () ->
                      SoundUtil.playSoundEvent3dToPlayer(
                              player.getReference(),
                              idx,
                              SoundCategory.SFX,
                              target.x(),
                              target.y(),
                              target.z(),
                              1.0F,
                              1.0F,
                              world.getEntityStore().getStore()));
      return new ActionResult(
              true,
              "Played fallback sound: resolved='" + fallback.resolvedId() + "' idx=" + idx + " (query='" + needle + "').");
    }

    int loadedMmCount = countLoadedSoundEventsByPrefix("sfx_mm_");
    int loadedTotal = SoundEvent.getAssetMap().getAssetMap().size();
    return new ActionResult(
            false,
            "No sound match for '"
                    + needle
                    + "'. Loaded SoundEvents="
                    + loadedTotal
                    + ", SFX_MM_*="
                    + loadedMmCount
                    + ". Try a SoundEvent id like SFX_MM_Ancient_Clap_01 or sample fragment like 07_Kick_01_SP.");
  }

  /**
   * Uses getEditingBlock, so a selection older than two minutes is dropped and refused here; the
   * ownership check runs on the world thread.
   */
  public void showEditorPanelForPlayer(Player player) {
    EditingBlock eb = getEditingBlock(player.getReference());
    if (eb == null) {
      player.sendMessage(
              Message.raw("[MusicBox] No block selected. Use (F) a Music Controller Block first."));
      return;
    }
    World world = player.getWorld();
    if (world == null) return;

    world.execute(
            () -> {
              ActorContext actor = resolveActorContext(player, world);
              if (isOwnerRestricted(eb.key, actor)) {
                player.sendMessage(Message.raw("[MusicBox] You do not own this music block."));
                return;
              }
              openEditorOnWorldThread(player, world, eb.key);
            });
  }

  /**
   * Starts or stops a block. NO_PATTERN covers a missing session, all-blank channels and a block
   * that no longer exists; repeat toggles within 220 ms return the current state unchanged.
   */
  ToggleResult togglePlayback(BlockKey key, String actorId, boolean actorIsAdmin) {
    SessionData session = this.sessionsByBlock.get(key);
    if (session == null) return ToggleResult.NO_PATTERN;

    // Any channel with a pattern counts
    boolean hasAnyPattern =
            session.channels().stream().anyMatch(c -> c.pattern() != null && !c.pattern().isBlank());
    if (!hasAnyPattern) return ToggleResult.NO_PATTERN;

    if (this.isOwnerRestricted(session, actorId, actorIsAdmin)) return ToggleResult.FORBIDDEN;

    long now = System.currentTimeMillis();
    Long lastToggleAt = this.lastToggleAtMsByBlock.get(key);
    // For example, toggles at 1000 ms and 1150 ms: the second is within 220 ms, so it returns
    // PLAYING and changes nothing.
    if (lastToggleAt != null && now - lastToggleAt < 220L) {
      return this.activeSessions.contains(key) ? ToggleResult.PLAYING : ToggleResult.STOPPED;
    }

    // The timestamp is recorded only for toggles that pass the debounce.
    this.lastToggleAtMsByBlock.put(key, now);
    if (this.activeSessions.contains(key)) {
      // Stopping removes the timing state, so the next start begins again at cycle 0.
      this.activeSessions.remove(key);
      this.playbackStates.remove(key);
      this.lastParticleNsByBlock.remove(key);
      return ToggleResult.STOPPED;
    } else if (this.activeSessions.size() >= MAX_ACTIVE_SESSIONS) {
      return ToggleResult.LIMIT_REACHED;
    } else {
      if (!this.isTestKey(key)) {
        // Stores the result and time so the sequencer's cached check reuses it for 500 ms instead
        // of checking again at once.
        boolean valid = this.isMusicBlockStillValid(key);
        this.blockValidityCache.put(key, valid);
        this.blockValidityCheckedNs.put(key, System.nanoTime());
        if (!valid) return ToggleResult.NO_PATTERN;
      }
      // One playback slot per channel
      this.playbackStates.put(key, new ChannelPlaybackState(session.channels().size(), System.nanoTime()));
      // Prime player cache for this world so first tick has PlayerRefs ready
      String playWorldName = this.getPlaybackWorldName(key);
      World initWorld = Universe.get().getWorld(playWorldName);
      if (initWorld != null) {
        // Without this snapshot the first notes would find no cached players for the world and be
        // sent to no one.
        this.cachedPlayerRefs.put(playWorldName, List.copyOf(initWorld.getPlayerRefs()));
      }
      // The key is added only after its state exists, so a tick never finds an active key without
      // state.
      this.activeSessions.add(key);
      // This helper thread sleeps in 1 ms steps for as long as any session is active.
      this.ensureTimerResolutionThread();
      // ── Start precision timer ────────────────────────────────────────────
      ensurePrecisionTimerThread();
      // scheduleNote only reads soundIndexCache; until warming fills it, notes go through the
      // slower playToken path.
      this.warmSoundCacheAsync(session);
      // Record the play event on channel 0
      this.sessionsByBlock.computeIfPresent(
              key,
              (k, s) -> {
                if (s.channels().isEmpty()) return s;
                List<Composition> channels = new ArrayList<>(s.channels());
                // The play event is recorded on channel 0 only.
                channels.set(0, channels.get(0).withPlaybackEvent(System.currentTimeMillis()));
                return new SessionData(
                        Collections.unmodifiableList(channels), s.ownerId(), s.bpm(), s.kitId());
              });
      this.markPersistenceDirty();
      return ToggleResult.PLAYING;
    }
  }

  boolean isPlaying(BlockKey key) {
    return this.activeSessions.contains(key);
  }

  /**
   * Returns -1 when the block is not playing or the channel's last hit has expired.
   */
  int getPlaybackStep(BlockKey key, int channelIdx) {
    ChannelPlaybackState state = this.playbackStates.get(key);
    return state != null && state.currentVisualSteps != null && channelIdx >= 0 && channelIdx < state.currentVisualSteps.length
            ? state.currentVisualSteps[channelIdx]
            : -1;
  }

  /**
   * Unlike getCurrentPlaybackTokens, this returns "-" rather than an empty result.
   */
  String getCurrentPlaybackToken(BlockKey key, int channelIdx) {
    ChannelPlaybackState state = this.playbackStates.get(key);
    if (state == null
            || state.currentVisualTokens == null
            || channelIdx < 0
            || channelIdx >= state.currentVisualTokens.length) {
      return "-";
    } else {
      String token = state.currentVisualTokens[channelIdx];
      return token != null && !token.isBlank() ? token : "-";
    }
  }

  String getCurrentPlaybackSoundId(BlockKey key, int channelIdx) {
    ChannelPlaybackState state = this.playbackStates.get(key);
    if (state == null
            || state.currentVisualSoundIds == null
            || channelIdx < 0
            || channelIdx >= state.currentVisualSoundIds.length) {
      return "-";
    } else {
      String id = state.currentVisualSoundIds[channelIdx];
      return id != null && !id.isBlank() ? id : "-";
    }
  }

  /**
   * Reads raw whitespace-separated tokens of the pattern text, not rendered hits. For "bd - sn -",
   * step 2 gives "sn" and step 5 gives "-"; steps outside 0..15 always give "-".
   */
  String getChannelTokenAtStep(BlockKey key, int channelIdx, int stepIdx) {
    if (stepIdx >= 0 && stepIdx < 16) {
      String pattern = this.getChannelPattern(key, channelIdx);
      if (pattern != null && !pattern.isBlank()) {
        String[] tokens = MusicMiniNotation.normalizeWhitespace(pattern).split("\\s+");
        if (stepIdx >= tokens.length) return "-";
        else {
          String token = tokens[stepIdx];
          return token != null && !token.isBlank() ? token : "-";
        }
      } else {
        return "-";
      }
    } else {
      return "-";
    }
  }

  String getPattern(BlockKey key) {
    return this.getChannelPattern(key, 0);
  }

  /**
   * Counts each channel's stored preview hits; for example "BPM:130 | Master: 100% | Kit: default
   * | Ch1:4 Ch3:2 | PLAYING".
   */
  String getEditorSummary(BlockKey key) {
    SessionData session = this.sessionsByBlock.get(key);
    // The same text a session with defaults would give, without creating a session.
    if (session == null) return "BPM:130 | Master: 100% | Kit: default | empty | STOPPED";
    else {
      StringBuilder channels = new StringBuilder();
      boolean hasAny = false;
      for (int i = 0; i < session.channels().size(); ++i) {
        int count = session.channels().get(i).steps().size();
        if (count > 0) {
          hasAny = true;
          channels.append("Ch").append(i + 1).append(':').append(count).append(' ');
        }
      }
      if (!hasAny) channels.append("empty");
      String state = this.isPlaying(key) ? "PLAYING" : "STOPPED";
      return "BPM:"
              + session.bpm()
              + " | Master: "
              + this.getMasterVolumePercent(key)
              + "% | Kit: "
              + session.kitId()
              + " | "
              + channels.toString().trim()
              + " | "
              + state;
    }
  }

  String getTransportSummary(BlockKey key) {
    SessionData session = this.sessionsByBlock.get(key);
    int bpm = session == null ? DEFAULT_BPM : session.bpm();
    String kit =
            session != null && session.kitId() != null && !session.kitId().isBlank()
                    ? session.kitId()
                    : "default";
    String state = this.isPlaying(key) ? "PLAYING" : "STOPPED";
    return "Transport: "
            + state
            + " | BPM "
            + bpm
            + " | Master "
            + this.getMasterVolumePercent(key)
            + "% | Kit "
            + kit;
  }

  /**
   * Returns exactly CHANNEL_COUNT lines when a session exists, padding missing channels with
   * default lines.
   */
  List<String> getChannelSummaryLines(BlockKey key) {
    SessionData session = this.sessionsByBlock.get(key);
    if (session != null && !session.channels().isEmpty()) {
      List<String> lines = new ArrayList<>(CHANNEL_COUNT);
      int limit = Math.min(CHANNEL_COUNT, session.channels().size());
      for (int i = 0; i < limit; ++i) {
        Composition channel = session.channels().get(i);
        int hits = channel.steps() == null ? 0 : channel.steps().size();
        int volPercent = Math.round(clampVolume(channel.volume()) * 100f);
        String kit = this.getChannelKit(key, i);
        String pattern = summarizePatternPreview(channel.pattern(), 32);
        String line =
                "Ch"
                        + (i + 1)
                        + " | hits "
                        + hits
                        + " | vol "
                        + volPercent
                        + "% | kit "
                        + kit
                        + " | unk "
                        + Math.max(0, channel.unknownTokenCount())
                        + " | "
                        + pattern;
        lines.add(line);
      }
      while (lines.size() < CHANNEL_COUNT) {
        int idx = lines.size() + 1;
        lines.add("Ch" + idx + " | hits 0 | vol 100% | kit default | empty");
      }
      return Collections.unmodifiableList(lines);
    } else {
      // Without a session only four default lines are returned, not CHANNEL_COUNT.
      return List.of(
              "Ch1 | hits 0 | vol 100% | kit default | empty",
              "Ch2 | hits 0 | vol 100% | kit default | empty",
              "Ch3 | hits 0 | vol 100% | kit default | empty",
              "Ch4 | hits 0 | vol 100% | kit default | empty");
    }
  }

  /**
   * For a 40-character pattern with maxChars 32 this returns the first 29 characters plus "...",
   * 32 in all.
   */
  private static String summarizePatternPreview(String pattern, int maxChars) {
    if (pattern != null && !pattern.isBlank()) {
      String normalized = MusicMiniNotation.normalizeWhitespace(pattern);
      if (normalized.length() <= maxChars) return normalized;
      return normalized.substring(0, Math.max(0, maxChars - 3)) + "...";
    } else {
      return "empty";
    }
  }

  /**
   * Clamps even stored values, since loaded percentages are stored without clamping.
   */
  int getMasterVolumePercent(BlockKey key) {
    return Math.max(0, Math.min(100, this.masterVolumePercentByBlock.getOrDefault(key, 100)));
  }

  /**
   * A missing session never restricts, so the volume is stored even for a block that has no
   * session yet.
   */
  ActionResult setMasterVolumePercent(BlockKey key, int volumePercent, String actorId, boolean actorIsAdmin) {
    SessionData session = this.sessionsByBlock.get(key);
    if (this.isOwnerRestricted(session, actorId, actorIsAdmin)) {
      return new ActionResult(false, "You do not own this music block.");
    } else {
      int clamped = Math.max(0, Math.min(100, volumePercent));
      this.masterVolumePercentByBlock.put(key, clamped);
      this.markPersistenceDirty();
      return new ActionResult(true, "Master volume set to " + clamped + "%.");
    }
  }

  int getSwingPercent(BlockKey key) {
    return Math.max(0, Math.min(100, swingPercentByBlock.getOrDefault(key, 0)));
  }

  /**
   * The stored swing is read on every scheduled hit, so a change affects the next notes queued.
   */
  ActionResult setSwingPercent(BlockKey key, int swingPercent, String actorId, boolean actorIsAdmin) {
    SessionData session = sessionsByBlock.get(key);
    if (isOwnerRestricted(session, actorId, actorIsAdmin)) {
      return new ActionResult(false, "You do not own this music block.");
    }
    int clamped = Math.max(0, Math.min(100, swingPercent));
    swingPercentByBlock.put(key, clamped);
    markPersistenceDirty();
    return new ActionResult(true, "Swing set to " + clamped + "%.");
  }

  /**
   * These overloads pass a null actor, so isOwnerRestricted refuses them on any block that has a
   * non-blank owner.
   */
  boolean setPatternForBlock(BlockKey key, String pattern) {
    return this.applyChannelPattern(key, 0, pattern, null, false).success();
  }

  PatternApplyResult applyPatternForBlock(BlockKey key, String pattern) {
    return this.applyChannelPattern(key, 0, pattern, null, false);
  }

  PatternApplyResult applyPatternForBlock(
          BlockKey key, String pattern, String actorId, boolean actorIsAdmin) {
    return this.applyChannelPattern(key, 0, pattern, actorId, actorIsAdmin);
  }

  String getChannelPattern(BlockKey key, int channelIdx) {
    SessionData session = this.sessionsByBlock.get(key);
    return session != null && channelIdx >= 0 && channelIdx < session.channels().size()
            ? session.channels().get(channelIdx).pattern()
            : "";
  }

  /**
   * Validates, parses and stores a pattern for one channel. On any error it returns the channel's
   * current pattern unchanged; on success it replaces the session and tells a running sequencer to
   * reschedule that channel.
   */
  PatternApplyResult applyChannelPattern(
          BlockKey key, int channelIdx, String pattern, String actorId, boolean actorIsAdmin) {
    if (channelIdx >= 0 && channelIdx < CHANNEL_COUNT) {
      SessionData existingSession = this.sessionsByBlock.get(key);
      if (this.isOwnerRestricted(existingSession, actorId, actorIsAdmin)) {
        String current = this.getChannelPattern(key, channelIdx);
        return new PatternApplyResult(false, current, "You do not own this music block.");
      } else {
        // Normalized text is both the stored pattern and the patternCache key.
        String normalizedPattern = MusicMiniNotation.normalizeWhitespace(pattern);

        MusicMiniNotation.Pattern parsedPattern;
        try {
          parsedPattern = this.parsePatternModel(normalizedPattern);
        } catch (IllegalArgumentException ex) {
          String current = this.getChannelPattern(key, channelIdx);
          // Parse errors arrive as IllegalArgumentException, whose message is shown to the player.
          return new PatternApplyResult(false, current, "Pattern error: " + ex.getMessage());
        }

        // Only cycle 0 is rendered, so the 256-event limit and the hit count in the message
        // describe the first cycle.
        List<String> previewTokens =
                MusicMiniNotation.renderCycle(parsedPattern, 0).stream().map(MusicMiniNotation.TimedHit::token).toList();

        if (previewTokens.size() > MAX_PATTERN_TOKENS) {
          String current = this.getChannelPattern(key, channelIdx);
          String message =
                  "Pattern too long: " + previewTokens.size() + " events in first cycle (max 256).";
          return new PatternApplyResult(false, current, message);
        } else {
          String kitId = this.getChannelKit(key, channelIdx);
          // Unknown tokens are counted against the channel's effective kit, so switching kits can
          // change the count.
          int unknown = this.countUnknownTokens(parsedPattern, kitId);
          long now = System.currentTimeMillis();
          SessionData base = existingSession;
          // A new session takes the actor as owner; with a null actor it has no owner and anyone
          // may edit it.
          if (existingSession == null) {
            base = new SessionData(createEmptyChannels(now), actorId, DEFAULT_BPM, "default");
          }

          List<Composition> channels = new ArrayList<>(base.channels());
          while (channels.size() <= channelIdx) channels.add(emptyComposition(now));

          Composition previous = channels.get(channelIdx);
          Composition updated;
          // A non-positive creation time is treated as a never-written channel, so it gets a fresh
          // composition with full volume, zero pitch and no selected sound.
          if (previous.createdAtEpochMs() <= 0L) {
            updated =
                    new Composition(
                            Composition.SCHEMA_VERSION,
                            normalizedPattern,
                            previewTokens,
                            unknown,
                            kitId,
                            DEFAULT_CHANNEL_VOLUME,
                            0f,
                            null,
                            now,
                            now,
                            0L,
                            0);
          } else {
            updated = previous.withUpdatedPattern(normalizedPattern, previewTokens, unknown, now);
          }

          channels.set(channelIdx, updated);
          this.sessionsByBlock.put(
                  key,
                  new SessionData(
                          Collections.unmodifiableList(channels), base.ownerId(), base.bpm(), base.kitId()));

          // ── Notify live sequencer that THIS channel's pattern changed ──
          ChannelPlaybackState liveState = this.playbackStates.get(key);
          // Resetting the watermark to now makes the next tick render this channel again from now
          // with the new pattern. Bumping the generation makes dispatchTimedNote drop notes
          // already queued from the old pattern. For example, old notes queued up to now plus 150
          // ms are dropped, then re-rendered from the new text.
          if (liveState != null && channelIdx < liveState.scheduledUpToNs.length) {
            synchronized (this) {
              liveState.scheduledUpToNs[channelIdx] = System.nanoTime();
              liveState.channelPatternGeneration[channelIdx] += 1;
            }
          }

          this.markPersistenceDirty();
          // Creating a session may push the count over MAX_STORED_SESSIONS.
          this.pruneStoredSessionsIfNeeded();
          String message =
                  unknown == 0
                          ? "Pattern saved. " + previewTokens.size() + " hits in current cycle preview."
                          : "Pattern saved. "
                          + previewTokens.size()
                          + " hits in current cycle preview, "
                          + unknown
                          + " unknown token(s) will be silent.";
          return new PatternApplyResult(true, normalizedPattern, message);
        }
      }
    } else {
      return new PatternApplyResult(false, "", "Invalid channel index.");
    }
  }

  int getBpm(BlockKey key) {
    SessionData session = this.sessionsByBlock.get(key);
    return session == null ? DEFAULT_BPM : session.bpm();
  }

  /**
   * The bpm is clamped before the ownership check. A playing block is not reset; the next tick
   * divides the time since channelStartNs by the new cycle length.
   */
  ActionResult setBpm(BlockKey key, int bpm, String actorId, boolean actorIsAdmin) {
    int clamped = Math.max(MIN_BPM, Math.min(MAX_BPM, bpm));
    SessionData session = this.sessionsByBlock.get(key);
    if (this.isOwnerRestricted(session, actorId, actorIsAdmin)) {
      return new ActionResult(false, "You do not own this music block.");
    } else {
      long now = System.currentTimeMillis();
      if (session == null) {
        this.sessionsByBlock.put(
                key, new SessionData(createEmptyChannels(now), actorId, clamped, "default"));
      } else {
        this.sessionsByBlock.put(
                key,
                new SessionData(session.channels(), session.ownerId(), clamped, session.kitId()));
      }

      this.markPersistenceDirty();
      return new ActionResult(true, "BPM set to " + clamped + ".");
    }
  }

  String getKit(BlockKey key) {
    SessionData session = this.sessionsByBlock.get(key);
    return session == null ? "default" : session.kitId();
  }

  /**
   * Sets the session kit and overwrites every channel's kit with it, recounting each channel's
   * unknown tokens against the new kit.
   */
  ActionResult setKit(BlockKey key, String kitId, String actorId, boolean actorIsAdmin) {
    String normalized = kitId == null ? "default" : kitId.strip().toLowerCase(Locale.ROOT);
    if (normalized.isBlank()) normalized = "default";

    // Normalization happens first, so " TR808 " is checked as "tr808"; a blank or null id means
    // "default".
    if (!this.kitRegistry.kitIds().contains(normalized))
      return new ActionResult(false, "Unknown soundbank: " + normalized + ".");
    else {
      SessionData session = this.sessionsByBlock.get(key);
      if (this.isOwnerRestricted(session, actorId, actorIsAdmin)) {
        return new ActionResult(false, "You do not own this music block.");
      } else {
        long now = System.currentTimeMillis();
        if (session == null) {
          this.sessionsByBlock.put(
                  key, new SessionData(createEmptyChannels(now), actorId, DEFAULT_BPM, normalized));
        } else {
          List<Composition> channels = new ArrayList<>(session.channels());
          for (int i = 0; i < channels.size(); ++i) {
            Composition c = channels.get(i);
            // Stored patterns were parsed when saved, so this is usually a patternCache hit.
            int unknown = this.countUnknownTokens(this.parsePatternModel(c.pattern()), normalized);
            channels.set(i, c.withKitAndUnknown(normalized, unknown, now));
          }

          this.sessionsByBlock.put(
                  key,
                  new SessionData(
                          Collections.unmodifiableList(channels), session.ownerId(), session.bpm(), normalized));
        }

        this.markPersistenceDirty();
        return new ActionResult(true, "Kit set to " + normalized + ".");
      }
    }
  }

  List<String> getAvailableKits() {
    return this.kitRegistry.kitIds();
  }

  List<String> getKitVoices(String kitId) {
    return this.kitRegistry.get(kitId).voices();
  }

  /**
   * Voices with one variant appear bare; a voice with three variants appears as voice:1, voice:2
   * and voice:3, which resolveAlias reads back as variants.
   */
  List<String> getKitStepTokens(String kitId) {
    DrumKit kit = this.kitRegistry.get(kitId);
    List<String> voices = kit.voices();
    List<String> out = new ArrayList<>();
    for (String voice : voices) {
      int variants = kit.variantCount(voice);
      if (variants <= 1) {
        out.add(voice);
      } else {
        for (int i = 1; i <= variants; ++i) {
          out.add(voice + ":" + i);
        }
      }
    }

    return List.copyOf(out);
  }

  /**
   * Every session built in this class holds CHANNEL_COUNT channels, from createEmptyChannels or
   * from padding on load. That is why the channel accessors check indices against CHANNEL_COUNT and
   * not against the list size.
   */
  String getChannelSelectedSoundId(BlockKey key, int channelIdx) {
    SessionData session = this.sessionsByBlock.get(key);
    return session != null && channelIdx >= 0 && channelIdx < CHANNEL_COUNT
            ? session.channels().get(channelIdx).selectedSoundId()
            : null;
  }

  /**
   * Returns silently when there is no session, and performs no ownership check.
   */
  void setChannelSelectedSoundId(BlockKey key, int channelIdx, String soundId) {
    if (channelIdx >= 0 && channelIdx < CHANNEL_COUNT) {
      SessionData session = this.sessionsByBlock.get(key);
      if (session == null) return;

      long now = System.currentTimeMillis();
      List<Composition> channels = new ArrayList<>(session.channels());
      while (channels.size() <= channelIdx) channels.add(emptyComposition(now));
      channels.set(channelIdx, channels.get(channelIdx).withSelectedSoundId(soundId, now));
      this.sessionsByBlock.put(
              key,
              new SessionData(
                      Collections.unmodifiableList(channels), session.ownerId(), session.bpm(), session.kitId()));
      this.markPersistenceDirty();
    }
  }

  /**
   * Order of choice: the channel's kit in lowercase, then the session kit, then "default".
   */
  String getChannelKit(BlockKey key, int channelIdx) {
    SessionData session = this.sessionsByBlock.get(key);
    if (session != null && channelIdx >= 0 && channelIdx < CHANNEL_COUNT) {
      Composition channel = session.channels().get(channelIdx);
      String kit = channel.kitId();
      if (kit != null && !kit.isBlank()) return kit.toLowerCase(Locale.ROOT);
      else
        return session.kitId() != null && !session.kitId().isBlank() ? session.kitId() : "default";
    } else {
      return "default";
    }
  }

  /**
   * Changes only this channel's kit; the session kit stays as it is.
   */
  ActionResult setChannelKit(
          BlockKey key, int channelIdx, String kitId, String actorId, boolean actorIsAdmin) {
    if (channelIdx >= 0 && channelIdx < CHANNEL_COUNT) {
      String normalized = kitId == null ? "default" : kitId.strip().toLowerCase(Locale.ROOT);
      if (normalized.isBlank()) normalized = "default";

      if (!this.kitRegistry.kitIds().contains(normalized))
        return new ActionResult(false, "Unknown soundbank: " + normalized + ".");
      else {
        SessionData session = this.sessionsByBlock.get(key);
        if (this.isOwnerRestricted(session, actorId, actorIsAdmin)) {
          return new ActionResult(false, "You do not own this music block.");
        } else {
          long now = System.currentTimeMillis();
          SessionData base =
                  session == null
                          ? new SessionData(createEmptyChannels(now), actorId, DEFAULT_BPM, "default")
                          : session;
          List<Composition> channels = new ArrayList<>(base.channels());
          // Relies on every session holding CHANNEL_COUNT channels; there is no padding here.
          Composition current = channels.get(channelIdx);
          int unknown = this.countUnknownTokens(this.parsePatternModel(current.pattern()), normalized);
          channels.set(channelIdx, current.withKitAndUnknown(normalized, unknown, now));
          this.sessionsByBlock.put(
                  key,
                  new SessionData(
                          Collections.unmodifiableList(channels),
                          base.ownerId(),
                          base.bpm(),
                          base.kitId()));
          this.markPersistenceDirty();
          return new ActionResult(
                  true, "Channel " + (channelIdx + 1) + " soundbank set to " + normalized + ".");
        }
      }
    } else {
      return new ActionResult(false, "Invalid channel index.");
    }
  }

  int getChannelVolumePercent(BlockKey key, int channelIdx) {
    SessionData session = this.sessionsByBlock.get(key);
    if (session != null && channelIdx >= 0 && channelIdx < CHANNEL_COUNT) {
      float volume = clampVolume(session.channels().get(channelIdx).volume());
      return Math.round(volume * 100.0F);
    } else {
      return 100;
    }
  }

  /**
   * The percent is clamped and stored as a fraction, so 75 becomes 0.75 and 150 becomes 1.0.
   */
  ActionResult setChannelVolumePercent(
          BlockKey key, int channelIdx, int volumePercent, String actorId, boolean actorIsAdmin) {
    if (channelIdx >= 0 && channelIdx < CHANNEL_COUNT) {
      SessionData session = this.sessionsByBlock.get(key);
      if (this.isOwnerRestricted(session, actorId, actorIsAdmin)) {
        return new ActionResult(false, "You do not own this music block.");
      } else {
        int clampedPercent = Math.max(0, Math.min(100, volumePercent));
        float volume = clampedPercent / 100.0F;
        long now = System.currentTimeMillis();
        SessionData base =
                session == null
                        ? new SessionData(createEmptyChannels(now), actorId, DEFAULT_BPM, "default")
                        : session;
        List<Composition> channels = new ArrayList<>(base.channels());
        channels.set(channelIdx, channels.get(channelIdx).withVolume(volume, now));
        this.sessionsByBlock.put(
                key,
                new SessionData(
                        Collections.unmodifiableList(channels), base.ownerId(), base.bpm(), base.kitId()));
        this.markPersistenceDirty();
        return new ActionResult(
                true, "Channel " + (channelIdx + 1) + " volume set to " + clampedPercent + "%.");
      }
    } else {
      return new ActionResult(false, "Invalid channel index.");
    }
  }

  float getChannelPitchSemitones(BlockKey key, int channelIdx) {
    SessionData session = sessionsByBlock.get(key);
    return session != null && channelIdx >= 0 && channelIdx < CHANNEL_COUNT
            ? session.channels().get(channelIdx).pitchSemitones()
            : 0f;
  }

  /**
   * Clamps to one octave either way, so -20 becomes -12.
   */
  ActionResult setChannelPitchSemitones(BlockKey key, int channelIdx, float semitones, String actorId, boolean actorIsAdmin) {
    if (channelIdx >= 0 && channelIdx < CHANNEL_COUNT) {
      SessionData session = sessionsByBlock.get(key);
      if (isOwnerRestricted(session, actorId, actorIsAdmin)) {
        return new ActionResult(false, "You do not own this music block.");
      }
      float clamped = Math.max(-12f, Math.min(12f, semitones));
      long now = System.currentTimeMillis();
      SessionData base =
              session == null
                      ? new SessionData(createEmptyChannels(now), actorId, DEFAULT_BPM, "default")
                      : session;
      List<Composition> channels = new ArrayList<>(base.channels());
      channels.set(channelIdx, channels.get(channelIdx).withPitchSemitones(clamped, now));
      sessionsByBlock.put(
              key,
              new SessionData(
                      Collections.unmodifiableList(channels), base.ownerId(), base.bpm(), base.kitId()));
      ChannelPlaybackState liveState = playbackStates.get(key);
      // Queued notes carry packets prebuilt with the old pitch, so the channel is rescheduled
      // exactly as for a pattern edit.
      if (liveState != null && channelIdx < liveState.scheduledUpToNs.length) {
        synchronized (this) {
          liveState.scheduledUpToNs[channelIdx] = System.nanoTime();
          liveState.channelPatternGeneration[channelIdx] += 1;
        }
      }
      markPersistenceDirty();
      return new ActionResult(
              true, "Channel " + (channelIdx + 1) + " pitch set to " + clamped + " semitones.");
    }
    return new ActionResult(false, "Invalid channel index.");
  }

  /**
   * Lists every registered kit as unlocked; the actor arguments do not affect the result.
   */
  List<KitAccess> getKitAccessList(String actorId, boolean actorIsAdmin) {
    List<KitAccess> out = new ArrayList<>();
    for (String id : kitRegistry.kitIds()) {
      out.add(new KitAccess(id, true));
    }
    return out;
  }

  ActionResult clearPatternForBlock(BlockKey key) {
    return this.clearAllChannels(key, null, false);
  }

  /**
   * Turns semitones into a frequency ratio 2^(s/12): +12 doubles the pitch, -12 halves it, +7
   * multiplies it by about 1.498.
   */
  private float applyChannelPitch(float basePitch, BlockKey key, int channelIdx) {
    float semitones = getChannelPitchSemitones(key, channelIdx);
    if (semitones == 0f) return basePitch;
    return basePitch * (float) Math.pow(2.0, semitones / 12.0);
  }

  /**
   * A per-step "@n" suffix on the token moves basePitch by n semitones, on top of the channel
   * pitch already in basePitch.
   */
  private static float applyStepPitch(float basePitch, String token) {
    // For "bd@-5" this gives basePitch times 2^(-5/12), about 0.749; a token without '@' keeps
    // basePitch.
    float semitones = parsePerStepSemitones(token);
    if (semitones == 0f) return basePitch;
    return basePitch * (float) Math.pow(2.0, semitones / 12.0);
  }

  ActionResult clearPatternForBlock(BlockKey key, String actorId, boolean actorIsAdmin) {
    return this.clearAllChannels(key, actorId, actorIsAdmin);
  }

  /**
   * Stops playback and replaces all channels with empty ones, keeping owner, bpm and kit; master
   * volume and swing are left as they are. A block without a session reports success.
   */
  ActionResult clearAllChannels(BlockKey key, String actorId, boolean actorIsAdmin) {
    SessionData session = this.sessionsByBlock.get(key);
    if (session == null) {
      return new ActionResult(true, "No pattern set.");
    } else if (this.isOwnerRestricted(session, actorId, actorIsAdmin)) {
      return new ActionResult(false, "You do not own this music block.");
    } else {
      this.activeSessions.remove(key);
      this.playbackStates.remove(key);
      long now = System.currentTimeMillis();
      this.sessionsByBlock.put(
              key,
              new SessionData(createEmptyChannels(now), session.ownerId(), session.bpm(), session.kitId()));
      this.markPersistenceDirty();
      return new ActionResult(true, "All channels cleared.");
    }
  }

  int getChannelCount() {
    return CHANNEL_COUNT;
  }

  /**
   * Queues the editor on the world thread without an ownership check; callers check ownership
   * first where they need it.
   */
  private void openEditor(Player player, World world, BlockKey key) {
    world.execute(() -> this.openEditorOnWorldThread(player, world, key));
  }

  /**
   * PlayerRef, UUID and admin permission are read on the world thread before page building moves
   * to the UI thread.
   */
  private void openEditorOnWorldThread(Player player, World world, BlockKey key) {
    Store<EntityStore> store = world.getEntityStore().getStore();
    PlayerRef playerRef = this.resolvePlayerRef(player, store);
    if (playerRef == null) {
      player.sendMessage(Message.raw("[MusicBox] Could not open editor right now. Please try again."));
    } else {
      String actorId = playerRef.getUuid().toString();
      boolean isAdmin = player.hasPermission("musicmenu.admin");
      this.uiExecutor.execute(() ->
              this.openEditorAsync(player, world, store, key, playerRef, actorId, isAdmin));
    }
  }

  /**
   * Runs on the UI thread. The actor's previous editor is closed before the new page is built, the
   * page is registered, and the world thread sends it.
   */
  private void openEditorAsync(
          Player player, World world, Store<EntityStore> store,
          BlockKey key, PlayerRef playerRef, String actorId, boolean isAdmin) {
    MusicBlockEditorHyUI existing = this.activeEditors.remove(actorId);
    if (existing != null) existing.forceClose();
    try {
      MusicBlockEditorHyUI page = new MusicBlockEditorHyUI(this, key, actorId, isAdmin);
      PageBuilder builder = page.build(playerRef);
      page.initPickerContext(playerRef, store);
      this.activeEditors.put(actorId, page);
      world.execute(() -> {
        try {
          builder.open(playerRef, store);
        } catch (Exception sendEx) {
          this.plugin.getLogger().atSevere()
                  .withCause(sendEx)
                  .log("[MusicBox] Failed to send editor page.");
          player.sendMessage(Message.raw("[MusicBox] UI failed to open. Check server log for details."));
        }
      });
    } catch (Exception ex) {
      this.plugin.getLogger().atSevere()
              .withCause(ex)
              .log("[MusicBox] Failed to build editor page.");
      player.sendMessage(Message.raw("[MusicBox] UI failed to open. Check server log for details."));
    }
  }

  /**
   * Looks up the PlayerRef component on the player's entity and logs a warning when it is missing.
   */
  private PlayerRef resolvePlayerRef(Player player, Store<EntityStore> store) {
    PlayerRef playerRef =
            store.getComponent(player.getReference(), Universe.get().getPlayerRefComponentType());
    if (playerRef == null)
      this.plugin
              .getLogger()
              .atWarning()
              .log("[MusicBox] Failed to resolve PlayerRef for " + player.getDisplayName());
    return playerRef;
  }

  /**
   * Each 5 ms tick queues every hit that falls before now plus the 150 ms lookahead into the
   * precision queue. A note therefore waits about 145 to 150 ms before it fires. Sequencer stalls
   * of up to that long are absorbed without audible gaps. A tick holds the service lock, which a
   * live edit takes to reset a channel's watermark and generation, so neither undoes the other.
   */
  private synchronized void runSequencerTick() {
    try {
      // One time reading is used for the whole tick, so every channel of every block schedules
      // against the same window.
      long now = System.nanoTime();

      // Refresh player cache once per second
      if (now - lastPlayerRefreshNs > 1_000_000_000L) {
        lastPlayerRefreshNs = now;
        Set<String> activeWorlds = new HashSet<>();
        for (BlockKey bk : activeSessions) activeWorlds.add(getPlaybackWorldName(bk));
        for (String wn : activeWorlds) {
          World rw = Universe.get().getWorld(wn);
          if (rw != null) {
            rw.execute(() -> cachedPlayerRefs.put(wn, List.copyOf(rw.getPlayerRefs())));
          }
        }
      }

      // Removing from a concurrent key set while iterating it is allowed; the iterator is weakly
      // consistent.
      for (BlockKey key : activeSessions) {
        if (!isMusicBlockStillValidCached(key, now)) {
          removeSession(key);
          continue;
        }
        SessionData session = sessionsByBlock.get(key);
        // A session can be removed while the key is still active; the key is then dropped.
        if (session == null) {
          activeSessions.remove(key);
          playbackStates.remove(key);
          continue;
        }
        ChannelPlaybackState state = playbackStates.get(key);
        if (state == null) continue;

        // Sixteen sixteenth steps per cycle: at 120 bpm a step is 125 ms and a cycle 2 s.
        long cycleNs = cycleNsForBpm(session.bpm());
        // A hit stays visible for the longer of 300 ms and two steps; at 130 bpm two steps are
        // about 231 ms, so the hold is 300 ms.
        long visualHoldNs = Math.max(300_000_000L, stepNsForBpm(session.bpm()) * 2L);
        clearExpiredVisualState(state, now, visualHoldNs);
        float masterVolume = getMasterVolumePercent(key) / 100f;

        List<Composition> channels = session.channels();
        // lookahead window end — schedule everything up to (now + lookahead)
        long scheduleUntil = now + LOOKAHEAD_NS;

        // Guards against a state built for fewer channels than the session now has.
        int limit = Math.min(channels.size(), state.channelStartNs.length);
        for (int i = 0; i < limit; ++i) {
          Composition channel = channels.get(i);
          if (channel.pattern() == null || channel.pattern().isBlank()) continue;

          // fromNs starts at the start time and afterwards is the previous tick's window end, so
          // consecutive windows meet without gaps.
          long fromNs = state.scheduledUpToNs[i];
          if (fromNs >= scheduleUntil) continue; // already scheduled this far

          String channelKit = (channel.kitId() != null && !channel.kitId().isBlank())
                  ? channel.kitId() : session.kitId();
          float channelVolume = clampVolume(channel.volume()) * masterVolume;

          MusicMiniNotation.Pattern parsedPattern = parsePatternModel(channel.pattern());
          long startNs = state.channelStartNs[i];

          // Find which cycle(s) fall within [fromNs, scheduleUntil)
          long firstCycle = Math.max(0L, (fromNs - startNs) / cycleNs);
          long lastCycle  = (scheduleUntil - startNs) / cycleNs;

          for (long ci = firstCycle; ci <= lastCycle; ++ci) {
            List<MusicMiniNotation.TimedHit> hits =
                    MusicMiniNotation.renderCycle(parsedPattern, (int)(ci % Integer.MAX_VALUE));
            for (MusicMiniNotation.TimedHit hit : hits) {
              // offsetUnits is a fraction of a cycle: offset 0.25 in cycle 1 of a 2 s cycle fires
              // 2.5 s after the start.
              long fireAtNs = startNs + Math.round(ci * cycleNs + hit.offsetUnits() * cycleNs);
              // Skip if already scheduled in a previous tick
              if (fireAtNs < fromNs) continue;
              // Skip if beyond this window
              if (fireAtNs >= scheduleUntil) continue;
              // Drop notes more than 200ms behind
              if (now - fireAtNs > 200_000_000L) continue;
              String token = hit.token();
              // Maps the offset to a 0..15 step for display and swing; offset 0.3 gives
              // floor(4.8), step 4.
              int stepIdx = Math.max(0, Math.min(15, (int) Math.floor(hit.offsetUnits() * 16.0)));
              // Swing: delay the off-beat sixteenths (steps 2, 6, 10, 14)
              int swingPct = getSwingPercent(key);
              long swingOffsetNs = 0L;
              // At 50% swing and 120 bpm the delay is 0.5 × 125 ms × 0.5, about 31 ms. It only
              // lengthens the delay, so the watermark checks above still use the unswung time.
              if (swingPct > 0 && (stepIdx % 4) == 2) {
                // Max swing = half a 16th note; push off-beats back by swingPct% of that
                swingOffsetNs = (long)((swingPct / 100.0) * (cycleNs / 16L) * 0.5);
              }
              // Delay is relative to NOW
              long delayNs = Math.max(0L, fireAtNs - now) + swingOffsetNs;
              scheduleNote(key, token, channelKit, channelVolume, i, stepIdx, delayNs);
            }
          }
          // The window is half-open, so a hit exactly at scheduleUntil waits for the next tick and
          // is queued exactly once.
          state.scheduledUpToNs[i] = scheduleUntil;
        }
      }
    } catch (Exception ex) {
      plugin.getLogger().atWarning().withCause(ex).log("[MusicBox] Sequencer tick failed.");
    }
  }

  // ── Precision timer thread — fires queued notes at their exact absolute time ──
  private void runPrecisionTimer() {
    try {
      while (!activeSessions.isEmpty() || !precisionQueue.isEmpty()) {
        TimedNote note = precisionQueue.peek();
        if (note == null) {
          // queue empty — brief sleep before re-checking
          LockSupport.parkNanos(500_000L); // 500us
          continue;
        }
        long now = System.nanoTime();
        long remaining = note.fireAtNs() - now;
        if (remaining > 2_000_000L) {
          // far from fire time — sleep most of it but leave 1.5ms margin for spin
          LockSupport.parkNanos(remaining - 1_500_000L);
        } else if (remaining > 0L) {
          // close — spin the last bit for maximum precision
          Thread.onSpinWait();
        } else {
          // due — fire it
          TimedNote due = precisionQueue.poll();
          if (due != null) dispatchTimedNote(due);
        }
      }
    } finally {
      // The flag is cleared before the recheck, so a session started while the loop was ending,
      // whose own start attempt lost the compare-and-set, still gets a new thread.
      precisionTimerActive.set(false);
      if (!activeSessions.isEmpty() || !precisionQueue.isEmpty()) ensurePrecisionTimerThread();
    }
  }

  /**
   * Fires one note. A note whose block stopped, or whose channel generation changed, is dropped; a
   * prebuilt packet is written directly, and any other note goes to playToken on the sound thread.
   */
  private void dispatchTimedNote(TimedNote note) {
    if (!activeSessions.contains(note.key())) return;

    // Drop stale note if inline edit has bumped the generation since scheduling
    if (note.capturedGen() >= 0) {
      ChannelPlaybackState cur = playbackStates.get(note.key());
      // For example, a note captured at generation 3 after an edit raised the channel to 4 is
      // dropped.
      if (cur == null || cur.channelPatternGeneration[note.channelIdx()] != note.capturedGen()) return;
    }

    if (note.prebuiltPkt() != null) {
      // Prebuilt packet: write straight to the cached players, no world.execute()
      List<PlayerRef> refs = cachedPlayerRefs.get(note.prebuiltWorldName());
      if (refs != null && !refs.isEmpty()) {
        // Packets are written from the precision timer thread, so their timing does not wait on
        // the world thread.
        for (PlayerRef pr : refs) pr.getPacketHandler().write(note.prebuiltPkt());
      }
      updateCurrentVisualState(
              note.key(), note.channelIdx(), note.stepIdx(), note.token(), note.prebuiltSoundId());
      // Particles still need world.execute() — throttled to 100ms max
      if (activeSessions.contains(note.key())) {
        long now = System.nanoTime();
        Long lastNs = lastParticleNsByBlock.get(note.key());
        // At most one particle burst per block every 100 ms, however many channels fire.
        if (lastNs == null || now - lastNs > 100_000_000L) {
          lastParticleNsByBlock.put(note.key(), now);
          spawnPlaybackParticles(note.key());
        }
      }
    } else {
      // Notes without a packet need an index lookup that may scan all sound assets, so that work
      // runs on the sound thread.
      soundExecutor.execute(() ->
              playToken(note.key(), note.token(), note.kitId(), note.volume(), note.channelIdx(), note.stepIdx()));
    }
  }

  private void ensurePrecisionTimerThread() {
    if (precisionTimerActive.compareAndSet(false, true)) {
      Thread t = new Thread(this::runPrecisionTimer, "MusicBox-PrecisionTimer");
      t.setDaemon(true);
      t.setPriority(Thread.MAX_PRIORITY);
      t.start();
    }
  }

  /**
   * Spawns particles 1.5 blocks above the block's center; activity is checked again on the world
   * thread because the task runs later.
   */
  private void spawnPlaybackParticles(BlockKey key) {
    World world = Universe.get().getWorld(key.worldName());
    if (world == null) return;
    final double px = key.x() + 0.5, py = key.y() + 1.5, pz = key.z() + 0.5;
    world.execute(() -> {
      if (!activeSessions.contains(key)) return;
      ParticleUtil.spawnParticleEffect(
              "MusicMenu_Gold_Sparks",
              new Vector3d(px, py, pz),
              world.getEntityStore().getStore());
    });
  }

  /**
   * Turns a rendered hit into a TimedNote. The packet is prebuilt only when the alias resolves to
   * a cached, valid index; otherwise the note carries no packet and is played by playToken.
   */
  private void scheduleNote(BlockKey key, String token, String kitId,
                            float volume, int channelIdx, int stepIdx, long delayNs) {
    ChannelPlaybackState snap = playbackStates.get(key);
    // The generation is captured now, so any later edit of this channel invalidates the note.
    long capturedGen = (snap != null && channelIdx < snap.channelPatternGeneration.length)
            ? snap.channelPatternGeneration[channelIdx] : -1L;
    // Measured from this call's own nanoTime, slightly after the tick's now.
    long fireAtNs = System.nanoTime() + delayNs;
    // Try to build packet directly — skips world.execute() at fire time
    PlaySoundEvent3D prebuiltPkt = null;
    String prebuiltSoundId = null;
    String prebuiltWorldName = key.worldName();
    // The '@' suffix is stripped to resolve the voice, while the full token still supplies the
    // per-step pitch.
    String cleanToken = stripPerStepPitch(token);
    SoundAlias alias = resolveAlias(cleanToken, kitId);
    if (alias != null) {
      String soundId = alias.soundEventId();
      if (!invalidSoundIds.contains(soundId)) {
        // Only cached indices are used, so the possibly long asset scan in lookupSoundIndex never
        // runs on the sequencer thread while it holds the service lock.
        Integer idx = soundIndexCache.get(soundId); // read-only, no computeIfAbsent
        if (idx != null && idx > 0) {
          PlaybackTarget tgt = resolvePlaybackTarget(key);
          float basePitch = applyChannelPitch(alias.pitch(), key, channelIdx);
          float rawPitch = applyStepPitch(basePitch, token);
          prebuiltPkt = new PlaySoundEvent3D(
                  idx, alias.category(),
                  new Position(tgt.x(), tgt.y(), tgt.z()),
                  alias.volume() * clampVolume(volume),
                  rawPitch);
          prebuiltSoundId = soundId;
          // Test keys send to the player's world instead of the "__test__" key world.
          prebuiltWorldName = tgt.worldName();
        }
      }
    }
    // capturedFireNs is always 0 for notes created here.
    precisionQueue.add(new TimedNote(fireAtNs, key, capturedGen, 0L,
            channelIdx, stepIdx, token, kitId, volume,
            prebuiltPkt, prebuiltSoundId, prebuiltWorldName));
  }

  /**
   * One queued note with everything needed to fire it, either a prebuilt packet or the token, kit
   * and volume for playToken.
   */
  private record TimedNote(
          long fireAtNs,
          BlockKey key,
          long capturedGen,
          long capturedFireNs,
          int channelIdx,
          int stepIdx,
          String token,
          String kitId,
          float volume,
          PlaySoundEvent3D prebuiltPkt,
          String prebuiltSoundId,
          String prebuiltWorldName
  ) implements Comparable<TimedNote> {
    /**
     * Notes compare by fire time only; notes with equal times come out in no set order.
     */
    @Override
    public int compareTo(TimedNote o) { return Long.compare(this.fireAtNs, o.fireAtNs); }
  }

  /**
   * Resolves and caches the indices of every sound the session's patterns use, skipping rest
   * tokens, so later notes can be prebuilt.
   */
  private void warmSoundCacheAsync(SessionData session) {
    this.soundExecutor.execute(
            () -> {
              for (Composition channel : session.channels())
                if (channel.pattern() != null && !channel.pattern().isBlank()) {
                  String kitId =
                          channel.kitId() != null && !channel.kitId().isBlank()
                                  ? channel.kitId()
                                  : session.kitId();
                  for (String tok : parsePatternTokens(channel.pattern())) {
                    if (!"-".equals(tok) && !"~".equals(tok) && !".".equals(tok)) {
                      SoundAlias a = this.resolveAlias(stripPerStepPitch(tok), kitId);
                      if (a != null && !this.invalidSoundIds.contains(a.soundEventId()))
                        this.soundIndexCache.computeIfAbsent(a.soundEventId(), this::lookupSoundIndex);
                    }
                  }
                }
            });
  }

  private List<String> parseSteps(String pattern) {
    return parsePatternTokens(pattern);
  }

  /**
   * A parse exception passes to the caller and leaves nothing cached, since computeIfAbsent
   * records no mapping when its function throws.
   */
  private MusicMiniNotation.Pattern parsePatternModel(String pattern) {
    String normalized = MusicMiniNotation.normalizeWhitespace(pattern);
    return this.patternCache.computeIfAbsent(normalized, MusicMiniNotation::parse);
  }

  /**
   * "  bd  sn " gives [bd, sn]; a null or blank pattern gives an immutable empty list.
   */
  static List<String> parsePatternTokens(String pattern) {
    if (pattern != null && !pattern.isBlank()) {
      String[] split = pattern.trim().split("\\s+");
      List<String> steps = new ArrayList<>(split.length);

      for (String token : split) {
        String normalized = token == null ? "" : token.trim();
        if (!normalized.isEmpty()) steps.add(normalized);
      }

      return steps;
    } else {
      return List.of();
    }
  }

  /**
   * Plays one token immediately. It resolves the alias, then the index, then up to three
   * fallbacks, then sends a packet to the world's cached players; unresolvable sounds stay silent
   * and are logged once.
   */
  private void playToken(BlockKey key, String token, String kitId, float channelVolume, int channelIdx, int stepIdx) {
    if (!activeSessions.contains(key)) {
      return;
    } else if (!"-".equals(token) && !"~".equals(token) && !".".equals(token) && !"rest".equalsIgnoreCase(token)) {
      SoundAlias alias = resolveAlias(stripPerStepPitch(token), kitId);
      if (alias == null) {
        // Unknown tokens are logged once for each kit and token pair.
        String unknownKey = (kitId == null ? "" : kitId) + "|" + token;
        if (loggedUnknownTokens.add(unknownKey)) {
          plugin.getLogger().atWarning().log(
                  "MusicMenu unknown token (silent): token='" + token + "' kit='" + kitId + "'");
        }
        return;
      }
      PlaybackTarget target = this.resolvePlaybackTarget(key);
      World world = Universe.get().getWorld(target.worldName());
      if (world == null) return;

      String soundId = alias.soundEventId();
      String effectiveSoundId = soundId;
      if (this.invalidSoundIds.contains(effectiveSoundId)) return;

      // A null or non-positive result is not cached, so the lookup is tried again for every later
      // note until it succeeds or the id is marked invalid.
      Integer idx = this.soundIndexCache.computeIfAbsent(effectiveSoundId, this::lookupSoundIndex);
      if (idx == null || idx <= 0) {
        // The custom default fallback is looked up on every call; its result is not cached.
        DebugSoundMatch customFallback = this.resolveCustomDefaultFallback(token, soundId);
        if (customFallback != null && customFallback.index() > 0) {
          idx = customFallback.index();
          effectiveSoundId = customFallback.resolvedId();
          if (loggedFallbackSoundHits.add(soundId + "->" + customFallback.resolvedId())) {
            plugin.getLogger().atInfo().log(
                    "MusicMenu custom fallback sound id: unresolved='" + soundId +
                            "' token='" + token + "' kit='" + kitId +
                            "' -> resolved='" + customFallback.resolvedId() + "' idx=" + idx);
          }
        } else {
          String canonicalMissingId = canonicalSoundId(soundId);
          // MM ids never fall back to vanilla sounds; they are marked invalid, so later notes
          // return early and scheduleNote stops trying them.
          if (canonicalMissingId.startsWith("sfx_mm_")) {
            this.invalidSoundIds.add(soundId);
            if (loggedSoundIdMisses.add(soundId)) {
              plugin.getLogger().atWarning().log(
                      "MusicMenu unresolved MM sound id (silent): '" + soundId +
                              "' token='" + token + "' kit='" + kitId + "'");
            }
            return;
          }

          DebugSoundMatch fallback = this.resolveFallbackSoundMatch(token, soundId);
          if (fallback == null || fallback.index() <= 0) fallback = this.resolveGuaranteedFallbackSoundMatch();
          if (fallback == null || fallback.index() <= 0) {
            // Marked invalid only when even the fixed fallback list and the first loaded SFX_
            // event fail.
            this.invalidSoundIds.add(soundId);
            if (loggedSoundIdMisses.add(soundId)) {
              plugin.getLogger().atWarning().log(
                      "MusicMenu unresolved sound id (silent): '" + soundId +
                              "' token='" + token + "' kit='" + kitId + "'");
            }
            return;
          }

          idx = fallback.index();
          effectiveSoundId = fallback.resolvedId();
          if (loggedFallbackSoundHits.add(soundId + "->" + fallback.resolvedId())) {
            plugin.getLogger().atWarning().log(
                    "MusicMenu fallback sound id: unresolved='" + soundId +
                            "' token='" + token + "' kit='" + kitId +
                            "' -> resolved='" + fallback.resolvedId() + "' idx=" + idx);
          }
        }
      }

      // Log only the first resolution per soundId
      if (loggedSoundIdHits.add(soundId)) {
        plugin.getLogger().atInfo().log(
                "MusicMenu resolved sound id: '" + soundId + "' -> idx=" + idx);
      }

      // The visual state shows the id actually played, which may be a fallback.
      this.updateCurrentVisualState(key, channelIdx, stepIdx, token, effectiveSoundId);
      PlaySoundEvent3D pkt = new PlaySoundEvent3D(
              idx,
              alias.category(),
              new Position(target.x(), target.y(), target.z()),
              alias.volume() * clampVolume(channelVolume),
              applyStepPitch(applyChannelPitch(alias.pitch(), key, channelIdx), token));
      // Sent only to players in the world's cached snapshot, so a player who just arrived may miss
      // notes until the next refresh.
      List<PlayerRef> refs = cachedPlayerRefs.get(world.getName());
      if (refs != null && !refs.isEmpty()) {
        for (PlayerRef pr : refs) pr.getPacketHandler().write(pkt);
      }
    }
  }

  /**
   * Test keys use their captured player position; every other key plays at the block's center, 0.5
   * into each axis.
   */
  private PlaybackTarget resolvePlaybackTarget(BlockKey key) {
    if (this.isTestKey(key)) {
      PlaybackTarget target = this.testPlaybackTargets.get(key);
      if (target != null) return target;
    }

    return new PlaybackTarget(
            key.worldName(), key.x() + 0.5, key.y() + 0.5, key.z() + 0.5);
  }

  /**
   * The world a key plays in: a test key's playback target world, or the block's own world.
   */
  String getPlaybackWorldName(BlockKey key) {
    return this.resolvePlaybackTarget(key).worldName();
  }

  /**
   * currentVisualAtNs holds System.nanoTime() values, which clearExpiredVisualState compares
   * against nanoTime.
   */
  private void updateCurrentVisualState(BlockKey key, int channelIdx, int stepIdx, String token, String soundId) {
    ChannelPlaybackState state = this.playbackStates.get(key);
    if (state != null && channelIdx >= 0 && channelIdx < state.currentVisualSteps.length) {
      // Steps are clamped to 0..15, the range the editor grid shows.
      state.currentVisualSteps[channelIdx] = Math.max(0, Math.min(15, stepIdx));
      state.currentVisualTokens[channelIdx] = token != null && !token.isBlank() ? token : "-";
      state.currentVisualSoundIds[channelIdx] = soundId != null && !soundId.isBlank() ? soundId : "-";
      state.currentVisualAtNs[channelIdx] = System.nanoTime();
    }
  }

  /**
   * A zero time means nothing is shown for that channel; older hits are reset to step -1 and "-".
   */
  private void clearExpiredVisualState(ChannelPlaybackState state, long now, long holdNs) {
    if (state == null) return;
    for (int i = 0; i < state.currentVisualAtNs.length; ++i) {
      if (state.currentVisualAtNs[i] > 0L && now - state.currentVisualAtNs[i] > holdNs) {
        state.currentVisualAtNs[i] = 0L;
        state.currentVisualSteps[i] = -1;
        state.currentVisualTokens[i] = "-";
        state.currentVisualSoundIds[i] = "-";
      }
    }
  }

  private boolean isSoundIdLoaded(String soundId) {
    if (soundId != null && !soundId.isBlank()) {
      Integer idx = this.soundIndexCache.computeIfAbsent(soundId, this::lookupSoundIndex);
      return idx != null && idx > 0;
    } else {
      return false;
    }
  }

  /**
   * "open" maps to the default perc sound, not to a hat sound.
   */
  private String resolveCustomDefaultVoiceSoundId(String voice) {
    String normalized = safe(voice).trim().toLowerCase(Locale.ROOT);
    return switch (normalized) {
      case "bd", "kick" -> "SFX_MM_Default_Kick_01";
      case "sn", "snare" -> "SFX_MM_Default_Snare_01";
      case "hh", "hat", "hihat", "open" -> "SFX_MM_Default_Perc_01";
      case "cp", "clap" -> "SFX_MM_Default_Clap_01";
      default -> null;
    };
  }

  /**
   * Takes a drum hint from the token or, failing that, from the unresolved id, and returns the
   * matching default MM sound only if it is loaded.
   */
  private DebugSoundMatch resolveCustomDefaultFallback(String token, String unresolvedSoundId) {
    String voice = inferDrumHint(token);
    if (voice.isBlank()) voice = inferDrumHint(unresolvedSoundId);
    String customSoundId = this.resolveCustomDefaultVoiceSoundId(voice);
    if (customSoundId != null && !customSoundId.isBlank()) {
      Integer idx = this.lookupSoundIndex(customSoundId);
      return idx != null && idx > 0 ? new DebugSoundMatch(customSoundId, idx) : null;
    } else {
      return null;
    }
  }

  /**
   * Cuts at the last '@', so "bd:2@7" becomes "bd:2".
   */
  private static String stripPerStepPitch(String token) {
    if (token == null) return token;
    int at = token.lastIndexOf('@');
    return at < 0 ? token : token.substring(0, at);
  }

  /**
   * "sn@30" gives 24 because of the clamp, and "sn@x" gives 0.
   */
  private static float parsePerStepSemitones(String token) {
    if (token == null) return 0f;
    int at = token.lastIndexOf('@');
    if (at < 0) return 0f;
    try { return Math.max(-24f, Math.min(24f, Float.parseFloat(token.substring(at + 1)))); }
    catch (NumberFormatException e) { return 0f; }
  }

  /**
   * Looks up a voice first in the kit, then in the alias table, then as a raw id beginning with
   * SFX_, MUSIC_ or AMB_ kept in its original case; anything else is unknown and gives null.
   */
  private SoundAlias resolveAlias(String token, String kitId) {
    if (token != null && !token.isBlank()) {
      String voice = token;
      int variant = 1;
      int colonIdx = token.indexOf(':');
      // The colon needs text on both sides, so ":3" and "bd:" stay whole tokens. "bd:3" means
      // variant 3, "bd:0" means variant 1, and "bd:x" keeps "bd:x" as the voice.
      if (colonIdx > 0 && colonIdx < token.length() - 1) {
        String maybeNumber = token.substring(colonIdx + 1);
        try {
          variant = Math.max(1, Integer.parseInt(maybeNumber));
          voice = token.substring(0, colonIdx);
        } catch (NumberFormatException e) {
        }

      }

      String voiceLower = voice.toLowerCase(Locale.ROOT);
      DrumKit kit = this.kitRegistry.get(kitId);
      String soundId = kit != null ? kit.resolveSound(voiceLower, variant) : null;
      if (soundId != null) return new SoundAlias(soundId, SoundCategory.SFX, 1.0F, 1.0F);
      else {
        SoundAlias mapped = this.aliasMap.get(voiceLower);
        if (mapped != null) return mapped;
        else {
          String upper = voice.toUpperCase(Locale.ROOT);
          return !upper.startsWith("SFX_") && !upper.startsWith("MUSIC_") && !upper.startsWith("AMB_")
                  ? null
                  : new SoundAlias(voice, SoundCategory.SFX, 1.0F, 1.0F);
        }
      }
    } else {
      return null;
    }
  }

  /**
   * Rest tokens are never counted; for "bd zz - qq" with a kit that knows bd, the result is 2.
   */
  private int countUnknownTokens(MusicMiniNotation.Pattern pattern, String kitId) {
    int unknown = 0;
    for (String token : MusicMiniNotation.collectPlayableTokens(pattern)) {
      if (!"-".equals(token) && !"~".equals(token) && !".".equals(token) && !"rest".equalsIgnoreCase(token)
              && this.resolveAlias(stripPerStepPitch(token), kitId) == null) unknown++;
    }
    return unknown;
  }

  /**
   * Returns the cached result within 500 ms. After that it stamps the time and queues a
   * world-thread check for a real block, returning the previous cached value, or false if there
   * was none.
   */
  private boolean isMusicBlockStillValidCached(BlockKey key, long nowNs) {
    Long lastCheck = this.blockValidityCheckedNs.get(key);
    if (lastCheck != null && nowNs - lastCheck < BLOCK_VALIDITY_TTL_NS)
      return Boolean.TRUE.equals(this.blockValidityCache.get(key));
    else {
      this.blockValidityCheckedNs.put(key, nowNs);
      if (this.isTestKey(key)) {
        boolean valid = this.isMusicBlockStillValid(key);
        this.blockValidityCache.put(key, valid);
        return valid;
      } else {
        World world = Universe.get().getWorld(key.worldName());
        // A missing world marks the block invalid at once.
        if (world == null) this.blockValidityCache.put(key, false);
        else
          world.execute(
                  () -> {
                    boolean valid = this.isMusicBlockStillValid(key);
                    this.blockValidityCache.put(key, valid);
                    // The world-thread check removes a vanished block itself, without waiting for
                    // the next tick.
                    if (!valid && this.activeSessions.contains(key)) this.removeSession(key);
                  });

        return Boolean.TRUE.equals(this.blockValidityCache.get(key));
      }
    }
  }

  private boolean isMusicBlockStillValid(BlockKey key) {
    // A test key is valid while its playback target is stored.
    if (this.isTestKey(key)) return this.testPlaybackTargets.containsKey(key);
    else {
      World world = Universe.get().getWorld(key.worldName());
      if (world == null) return false;
      else {
        BlockType blockType = world.getBlockType(key.x(), key.y(), key.z());
        return blockType != null
                && blockType.getId() != null
                && MUSIC_BLOCK_ID.equalsIgnoreCase(blockType.getId());
      }
    }
  }

  /**
   * Deletes the stored session and all per-block settings, not just playback, so the block's
   * patterns are lost.
   */
  private void removeSession(BlockKey key) {
    this.sessionsByBlock.remove(key);
    this.activeSessions.remove(key);
    this.playbackStates.remove(key);
    this.lastToggleAtMsByBlock.remove(key);
    this.lastParticleNsByBlock.remove(key);
    this.testPlaybackTargets.remove(key);
    this.masterVolumePercentByBlock.remove(key);
    this.swingPercentByBlock.remove(key);
    this.blockValidityCheckedNs.remove(key);
    this.blockValidityCache.remove(key);
    this.markPersistenceDirty();
  }

  private boolean isTestKey(BlockKey key) {
    return "__test__".equals(key.worldName());
  }

  /**
   * Any error while reading the transform is ignored, and the sound then plays at 0.5, 0.5, 0.5 in
   * the player's world.
   */
  private PlaybackTarget resolvePlayerPlaybackTarget(Player player, World world) {
    try {
      TransformComponent transform = player.getTransformComponent();
      if (transform != null && transform.getPosition() != null) {
        Vector3d p = transform.getPosition();
        return new PlaybackTarget(world.getName(), p.getX(), p.getY(), p.getZ());
      }
    } catch (Exception ignored) {
    }

    return new PlaybackTarget(world.getName(), 0.5, 0.5, 0.5);
  }

  /**
   * Each step runs in order inside one try, so a failure skips the remaining steps until the next
   * run.
   */
  private void runMaintenance() {
    try {
      this.cleanupExpiredEditingSelections();
      this.pruneDeadActiveSessions();
      this.pruneStoredSessionsIfNeeded();
      this.boundSoundCaches();
      this.flushPersistenceIfDirtyAsync(false);
    } catch (Exception ex) {
      this.plugin.getLogger().atWarning().withCause(ex).log("[MusicBox] Maintenance task failed.");
    }

  }

  private void cleanupExpiredEditingSelections() {
    long now = System.currentTimeMillis();
    this.editingBlockByPlayer.entrySet().removeIf(entry -> now - entry.getValue().selectedAtMs() > EDIT_TIMEOUT_MS);
  }

  /**
   * Validity is checked directly here, without the cache.
   */
  private void pruneDeadActiveSessions() {
    for (BlockKey key : this.activeSessions) {
      if (!this.sessionsByBlock.containsKey(key) || !this.isMusicBlockStillValid(key))
        this.removeSession(key);
    }
  }

  /**
   * For example, 2050 stored sessions with 10 playing remove the 2 inactive sessions with the
   * oldest latest update.
   */
  private void pruneStoredSessionsIfNeeded() {
    if (this.sessionsByBlock.size() <= MAX_STORED_SESSIONS) return;
    else {
      List<Entry<BlockKey, SessionData>> entries = new ArrayList<>();
      for (Entry<BlockKey, SessionData> entry : this.sessionsByBlock.entrySet()) {
        if (!this.activeSessions.contains(entry.getKey())) entries.add(entry);
      }

      entries.sort((a, b) -> Long.compare(this.latestUpdatedAt(a.getValue()), this.latestUpdatedAt(b.getValue())));
      // Never removes more than the inactive sessions, so playing blocks are kept even above the
      // cap.
      int toRemove = Math.min(this.sessionsByBlock.size() - MAX_STORED_SESSIONS, entries.size());

      for (int i = 0; i < toRemove; ++i) this.removeSession(entries.get(i).getKey());

      if (this.sessionsByBlock.size() > MAX_STORED_SESSIONS)
        this.plugin
                .getLogger()
                .atWarning()
                .log("[MusicBox] Session cap exceeded but all remaining sessions are active.");
    }
  }

  /**
   * The newest update time over all channels; a session of never-updated channels gives 0 and is
   * pruned first.
   */
  private long latestUpdatedAt(SessionData session) {
    long latest = 0L;
    for (Composition composition : session.channels()) {
      latest = Math.max(latest, composition.updatedAtEpochMs());
    }
    return latest;
  }
  private void boundSoundCaches() {
    if (this.soundIndexCache.size() > MAX_SOUND_CACHE) this.soundIndexCache.clear();

    if (this.invalidSoundIds.size() > MAX_SOUND_CACHE) this.invalidSoundIds.clear();

  }

  /**
   * Any exception ends loading with a warning, keeping the sessions read so far. Each stored
   * session is migrated, sanitized and padded to CHANNEL_COUNT channels; stored lists longer than
   * that are not trimmed.
   */
  private void loadSessionsFromDisk() {
    if (!Files.exists(this.persistencePath)) return;
    try (Reader reader = Files.newBufferedReader(this.persistencePath)) {
      PersistenceData data = this.gson.fromJson(reader, PersistenceData.class);
      PersistenceData migrated = this.migratePersistenceData(data);
      if (migrated != null && migrated.sessions != null) {
        for (StoredSession stored : migrated.sessions) {
          if (stored != null && stored.blockKey != null) {
            List<Composition> loadedChannels = new ArrayList<>();
            // The single composition field of older files becomes channel 0.
            if (stored.channels != null && !stored.channels.isEmpty()) {
              loadedChannels.addAll(stored.channels);
            } else if (stored.composition != null) {
              // Migrate old format: wrap single composition into channels[0]
              loadedChannels.add(stored.composition);
            } else {
              continue;
            }

            List<Composition> sanitizedChannels = new ArrayList<>(CHANNEL_COUNT);
            for (Composition composition : loadedChannels) {
              // A composition with a different schema version, or one that fails sanitizing,
              // becomes an empty channel.
              Composition migratedComposition = this.migrateComposition(composition);
              Composition sanitized = this.sanitizeLoadedComposition(migratedComposition);
              sanitizedChannels.add(sanitized != null ? sanitized : emptyComposition(System.currentTimeMillis()));
            }

            if (sanitizedChannels.isEmpty()) {
              long now = System.currentTimeMillis();
              sanitizedChannels.add(emptyComposition(now));
            }

            // Pad to CHANNEL_COUNT
            while (sanitizedChannels.size() < CHANNEL_COUNT)
              sanitizedChannels.add(emptyComposition(System.currentTimeMillis()));

            int bpm = stored.bpm > 0 ? Math.max(MIN_BPM, Math.min(MAX_BPM, stored.bpm)) : DEFAULT_BPM;
            String kitId = stored.kitId != null && !stored.kitId.isBlank() ? stored.kitId.toLowerCase(Locale.ROOT) : "default";
            this.sessionsByBlock.put(
                    stored.blockKey,
                    new SessionData(Collections.unmodifiableList(sanitizedChannels), stored.ownerId, bpm, kitId)
            );
            // Stored percentages are kept unclamped; the getters clamp when reading.
            if (stored.masterVolumePercent != null) this.masterVolumePercentByBlock.put(stored.blockKey, stored.masterVolumePercent);
            if (stored.swingPercent != null) this.swingPercentByBlock.put(stored.blockKey, stored.swingPercent);
          }
        }

        this.pruneStoredSessionsIfNeeded();
        if (migrated.userSamples != null) {
          for (Map.Entry<String, List<UserSample>> e : migrated.userSamples.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
              // Filter out any null or corrupt entries before storing
              List<UserSample> valid = new ArrayList<>();
              // Samples missing a name or sound id are dropped, and actors left with no samples
              // get no entry.
              for (UserSample s : e.getValue()) {
                if (s != null && s.name() != null && s.soundId() != null) valid.add(s);
              }
              if (!valid.isEmpty()) userSamplesByActorId.put(e.getKey(), Collections.synchronizedList(valid));
            }
          }
        }
        this.plugin
                .getLogger()
                .atInfo()
                .log("[MusicBox] Loaded " + this.sessionsByBlock.size() + " music sessions.");
      }
    } catch (Exception ex) {
      this.plugin.getLogger().atWarning().withCause(ex).log("[MusicBox] Failed to load sessions from disk.");
    }
  }

  /**
   * Writes all sessions and user samples. The dirty flag is cleared first, so a change made during
   * the write marks it again and causes another save.
   */
  private void saveSessionsToDisk() {
    this.persistenceDirty.set(false);
    try {
      Files.createDirectories(this.plugin.getDataDirectory());
      PersistenceData data = new PersistenceData();
      data.schemaVersion = PERSISTENCE_SCHEMA_VERSION;
      data.sessions = new ArrayList<>(this.sessionsByBlock.size());

      for (Entry<BlockKey, SessionData> entry : this.sessionsByBlock.entrySet()) {
        StoredSession stored = new StoredSession();
        stored.blockKey = entry.getKey();
        stored.channels = entry.getValue().channels();  // store, not composition
        stored.ownerId = entry.getValue().ownerId();
        stored.bpm = entry.getValue().bpm();
        stored.kitId = entry.getValue().kitId();
        stored.masterVolumePercent = this.masterVolumePercentByBlock.get(entry.getKey());
        stored.swingPercent = this.swingPercentByBlock.get(entry.getKey());
        data.sessions.add(stored);
      }

      if (!this.userSamplesByActorId.isEmpty()) {
        data.userSamples = new HashMap<>();
        for (Map.Entry<String, List<UserSample>> e : this.userSamplesByActorId.entrySet()) {
          // Iterating a synchronized list needs a lock on that list, or a concurrent add could
          // break the copy.
          synchronized (e.getValue()) {
            data.userSamples.put(e.getKey(), new ArrayList<>(e.getValue()));
          }
        }
      }

      Path tmpPath = this.persistencePath.resolveSibling(this.persistencePath.getFileName() + ".tmp");

      try (Writer writer = Files.newBufferedWriter(tmpPath)) {
        this.gson.toJson(data, writer);
      }

      // The atomic move means the real file is replaced all at once; if it fails, the IOException
      // handler marks the state dirty again.
      Files.move(tmpPath, this.persistencePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      this.lastPersistenceWriteMs = System.currentTimeMillis();
    } catch (IOException ex) {
      this.markPersistenceDirty();
      this.plugin.getLogger().atWarning().withCause(ex).log("[MusicBox] Failed to save sessions to disk.");
    }
  }

  private void markPersistenceDirty() {
    this.persistenceDirty.set(true);
  }

  /**
   * Queues a save when state is dirty and either forced or 10 s have passed since the last write.
   * The compare-and-set keeps one task queued, and the task saves only if still dirty.
   */
  private void flushPersistenceIfDirtyAsync(boolean force) {
    if (this.persistenceDirty.get()) {
      if (force || System.currentTimeMillis() - this.lastPersistenceWriteMs >= MIN_PERSISTENCE_FLUSH_MS) {
        if (!this.persistenceExecutor.isShutdown())
          if (this.persistenceWriteScheduled.compareAndSet(false, true))
            this.persistenceExecutor.execute(
                    () -> {
                      try {
                        if (this.persistenceDirty.get()) this.saveSessionsToDisk();

                      } finally {
                        this.persistenceWriteScheduled.set(false);
                        // Changes made during the save queue another attempt; unforced attempts
                        // remain subject to the 10 s throttle.
                        if (this.persistenceDirty.get()) this.flushPersistenceIfDirtyAsync(force);
                      }
                    });
      }
    }
  }

  /**
   * The steps only raise the version number and change no data, so files of versions 0 to 3 load
   * as they are; a version such as 5 gives null and nothing loads.
   */
  private PersistenceData migratePersistenceData(PersistenceData data) {
    if (data == null) return null;
    else {
      if (data.schemaVersion == 0) {
        data.schemaVersion = 1;
      }
      if (data.schemaVersion == 1) {
        data.schemaVersion = 2;
      }
      if (data.schemaVersion == 2) {
        data.schemaVersion = 3;
      }
      if (data.schemaVersion != PERSISTENCE_SCHEMA_VERSION) {
        this.plugin.getLogger().atWarning().log("[MusicBox] Unsupported persistence schema version: " + data.schemaVersion);
        return null;
      } else {
        return data;
      }
    }
  }

  private Composition migrateComposition(Composition composition) {
    if (composition == null) {
      return null;
    } else {
      return composition.schemaVersion() != Composition.SCHEMA_VERSION ? null : composition;
    }
  }

  /**
   * Rebuilds a stored channel with safe values. For example, a creation time of 0 becomes now, an
   * update time before creation becomes the creation time, and pitch is clamped to ±48.
   */
  private Composition sanitizeLoadedComposition(Composition composition) {
    if (composition == null) {
      return null;
    } else {
      // Tokens come from the pattern text, or from the stored steps when the pattern is blank.
      List<String> steps = this.parseSteps(composition.pattern());
      if (steps.isEmpty() && composition.steps() != null && !composition.steps().isEmpty())
        steps = this.parseSteps(String.join(" ", composition.steps()));

      // More than 256 tokens rejects the whole channel, which the caller replaces with an empty
      // one.
      if (steps.size() > MAX_PATTERN_TOKENS) {
        return null;
      } else {
        String normalizedPattern = String.join(" ", steps);
        String kit = composition.kitId() != null && !composition.kitId().isBlank() ? composition.kitId().toLowerCase(Locale.ROOT) : "default";
        float volume = clampVolume(composition.volume());
        float pitchSemitones = Math.max(-48f, Math.min(48f, composition.pitchSemitones()));
        int unknown = this.countUnknownTokens(this.parsePatternModel(normalizedPattern), kit);
        long created = composition.createdAtEpochMs() > 0L ? composition.createdAtEpochMs() : System.currentTimeMillis();
        long updated = Math.max(created, composition.updatedAtEpochMs());
        long lastPlayed = Math.max(0L, composition.lastPlayedAtEpochMs());
        int playCount = Math.max(0, composition.playCount());
        return new Composition(
                Composition.SCHEMA_VERSION,
                normalizedPattern,
                steps,
                unknown,
                kit,
                volume,
                pitchSemitones,
                composition.selectedSoundId(),
                created,
                updated,
                lastPlayed,
                playCount);
      }
    }
  }

  /**
   * The id is the player's UUID string, or "unknown" when no PlayerRef is found; admin comes from
   * the musicmenu.admin permission.
   */
  private ActorContext resolveActorContext(Player player, World world) {
    if (player != null && world != null) {
      PlayerRef playerRef = this.resolvePlayerRef(player, world.getEntityStore().getStore());
      return playerRef == null
              ? new ActorContext("unknown", player.hasPermission("musicmenu.admin"))
              : new ActorContext(playerRef.getUuid().toString(), player.hasPermission("musicmenu.admin"));
    } else {
      return new ActorContext("unknown", false);
    }
  }

  private boolean isOwnerRestricted(BlockKey key, ActorContext actor) {
    SessionData session = this.sessionsByBlock.get(key);
    return this.isOwnerRestricted(session, actor.id(), actor.isAdmin());
  }

  /**
   * Admins, blocks without a session and sessions with a blank or null owner are never restricted.
   * Otherwise only an actor id equal to the owner passes, so a null actor id is always restricted.
   */
  private boolean isOwnerRestricted(SessionData session, String actorId, boolean actorIsAdmin) {
    if (!actorIsAdmin && session != null) {
      String ownerId = session.ownerId();
      return ownerId != null && !ownerId.isBlank() ? actorId == null || !ownerId.equals(actorId) : false;
    } else {
      return false;
    }
  }

  String getHealthSummary() {
    return "sessions="
            + this.sessionsByBlock.size()
            + " active="
            + this.activeSessions.size()
            + " dirty="
            + this.persistenceDirty.get();
  }

  /**
   * Tries six spellings of the id, then scans every loaded SoundEvent comparing lowercased ids
   * without leading '*'. For "sfx_mm_kick" the spellings are sfx_mm_kick, SFX_MM_KICK,
   * sfx_mm_kick, *sfx_mm_kick, *SFX_MM_KICK and *sfx_mm_kick.
   */
  private Integer lookupSoundIndex(String soundEventId) {
    try {
      String raw = soundEventId == null ? "" : soundEventId.trim();
      if (raw.isEmpty()) return null;

      String[] candidates =
              new String[]{
                      raw,
                      raw.toUpperCase(Locale.ROOT),
                      raw.toLowerCase(Locale.ROOT),
                      raw.startsWith("*") ? raw.substring(1) : "*" + raw,
                      raw.startsWith("*") ? raw : "*" + raw.toUpperCase(Locale.ROOT),
                      raw.startsWith("*") ? raw : "*" + raw.toLowerCase(Locale.ROOT)
              };

      for (String candidate : candidates) {
        int idx = SoundEvent.getAssetMap().getIndex(candidate);
        if (idx > 0) return idx;
      }

      String canonicalRaw = canonicalSoundId(raw);

      for (Entry<String, SoundEvent> entry : SoundEvent.getAssetMap().getAssetMap().entrySet()) {
        String key = entry.getKey();
        SoundEvent soundEvent = entry.getValue();
        String assetId = soundEvent == null ? "" : safe(soundEvent.getId());

        if (canonicalSoundId(key).equals(canonicalRaw) || canonicalSoundId(assetId).equals(canonicalRaw)) {
          int idx = SoundEvent.getAssetMap().getIndex(key);
          if (idx > 0) return idx;
        }
      }

      return null;
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Tries an exact lookup, then accepts the first asset whose id equals or contains the query, or
   * whose sample files contain it. The first match in map order wins, not the closest one.
   */
  private DebugSoundMatch resolveDebugSoundMatch(String query) {
    String raw = safe(query).trim();
    if (raw.isEmpty()) return null;

    Integer directIdx = this.lookupSoundIndex(raw);
    if (directIdx != null && directIdx > 0) return new DebugSoundMatch(raw, directIdx);

    String canonicalNeedle = canonicalSoundId(raw);
    String fileNeedle = canonicalFileFragment(raw);

    for (Entry<String, SoundEvent> entry : SoundEvent.getAssetMap().getAssetMap().entrySet()) {
      String key = entry.getKey();
      SoundEvent event = entry.getValue();
      String id = event == null ? "" : safe(event.getId());

      if (canonicalSoundId(key).equals(canonicalNeedle)
              || canonicalSoundId(id).equals(canonicalNeedle)
              || canonicalSoundId(key).contains(canonicalNeedle)
              || canonicalSoundId(id).contains(canonicalNeedle)
              || containsSampleFileFragment(event, fileNeedle)) {
        int idx = SoundEvent.getAssetMap().getIndex(key);
        if (idx > 0) {
          String resolved = id.isBlank() ? key : id;
          return new DebugSoundMatch(resolved, idx);
        }
      }
    }

    return null;
  }

  /**
   * Tries drum keyword candidates for the query, then for a hint taken from the query or the
   * unresolved id, then a scored search over SFX_ events by hint, then a scored search over all
   * events by the query.
   */
  private DebugSoundMatch resolveFallbackSoundMatch(
          String query, String unresolvedSoundId) {
    DebugSoundMatch mapped = resolveDrumKeywordSoundMatch(query);
    if (mapped != null) return mapped;
    String hint = inferDrumHint(query);
    if (hint.isBlank()) hint = inferDrumHint(unresolvedSoundId);
    if (!hint.isBlank()) {
      mapped = resolveDrumKeywordSoundMatch(hint);
      if (mapped != null) return mapped;
    }

    // Last resort: scored search by hint, then by the query itself.
    DebugSoundMatch byHint = this.findBestSoundEventMatch(hint, true);
    if (byHint != null) return byHint;
    String canonicalNeedle = canonicalFileFragment(query);
    if (!canonicalNeedle.isBlank()) {
      DebugSoundMatch byQuery = this.findBestSoundEventMatch(canonicalNeedle, false);
      if (byQuery != null) return byQuery;
    }

    return null;
  }

  /**
   * The checks run in order, so a query containing both "kick" and "clap" takes the kick
   * candidates. The first candidate that resolves to a loaded index wins.
   */
  private DebugSoundMatch resolveDrumKeywordSoundMatch(String rawQuery) {
    String q = canonicalFileFragment(rawQuery);
    if (q.isBlank()) return null;
    String[] candidates;
    if (q.equals("kick") || q.equals("bd") || q.contains("kick")) {
      candidates = new String[]{"SFX_Golem_Earth_Stomp_Impact", "SFX_Golem_Sand_Stomp_Impact", "SFX_Golem_Earth_Stomp", "SFX_Hatchet_T2_Impact_Nice", "SFX_Default_Hit"};
    } else if (q.equals("snare") || q.equals("sn") || q.contains("snare")) {
      candidates = new String[]{"SFX_Hatchet_T2_Impact_Nice", "SFX_Golem_Sand_Stomp_Impact", "SFX_Default_Hit", "SFX_Metal_Hit"};
    } else if (q.equals("clap") || q.equals("cp") || q.contains("clap")) {
      candidates = new String[]{"SFX_Hatchet_T2_Impact_Nice", "SFX_Hatchet_T1_Swing_RL_Local", "SFX_Default_Hit", "SFX_Cloth_Hit"};
    } else if (q.equals("hat") || q.equals("hh") || q.contains("hihat") || q.contains("hat")) {
      candidates = new String[]{"SFX_Hatchet_T1_Swing_RL_Local", "SFX_Grass_Hit", "SFX_Leaves_Hit", "SFX_Cloth_Hit"};
    } else if (q.contains("perc")) {
      candidates = new String[]{"SFX_Default_Hit", "SFX_Grass_Hit", "SFX_Hatchet_T2_Impact_Nice"};
    } else if (q.contains("crash")) {
      candidates = new String[]{"SFX_Golem_Earth_Stomp", "SFX_Golem_Sand_Stomp", "SFX_Bone_Break"};
    } else if (q.contains("bass") || q.contains("sub")) {
      candidates = new String[]{"SFX_Golem_Earth_Stomp", "SFX_Golem_Sand_Stomp", "SFX_Mud_Land"};
    } else {
      return null;
    }

    for (String candidate : candidates) {
      Integer idx = this.lookupSoundIndex(candidate);
      if (idx != null && idx > 0) return new DebugSoundMatch(candidate, idx);
    }

    return null;
  }

  // Fixed SFX ids tried first as a last-resort fallback.
  private DebugSoundMatch resolveGuaranteedFallbackSoundMatch() {
    // Tried in this order; the first that is loaded wins.
    String[] knownCandidates = new String[]{
            "SFX_Z1_Emit_Forest_Gen_Day_Winds",
            "SFX_Emit_Wind_Gusts",
            "SFX_Z1_Emit_Shore_Waves",
            "SFX_Music_Ducking_2db"
    };

    for (String id : knownCandidates) {
      Integer idx = this.lookupSoundIndex(id);
      if (idx != null && idx > 0) return new DebugSoundMatch(id, idx);
    }

    // Otherwise take the first loaded SFX_ event.
    for (Entry<String, SoundEvent> entry : SoundEvent.getAssetMap().getAssetMap().entrySet()) {
      String keyRaw = safe(entry.getKey());
      String idRaw = entry.getValue() == null ? "" : safe(entry.getValue().getId());
      String key = canonicalSoundId(keyRaw);
      String id = canonicalSoundId(idRaw);
      if (key.startsWith("sfx_") || id.startsWith("sfx_")) {
        int idx = SoundEvent.getAssetMap().getIndex(keyRaw);
        if (idx > 0) {
          String resolved = idRaw.isBlank() ? keyRaw : idRaw;
          return new DebugSoundMatch(resolved, idx);
        }
      }
    }

    return null;
  }

  /**
   * Keeps the highest score, and the strict comparison means the first entry in map order wins
   * ties. A score of 0 is never accepted.
   */
  private DebugSoundMatch findBestSoundEventMatch(String needle, boolean preferSfxOnly) {
    String normalizedNeedle = canonicalFileFragment(needle);
    if (normalizedNeedle.isBlank()) return null;

    int bestScore = 0;
    String bestResolved = null;
    int bestIndex = -1;

    for (Entry<String, SoundEvent> entry : SoundEvent.getAssetMap().getAssetMap().entrySet()) {
      String keyRaw = safe(entry.getKey());
      String idRaw = entry.getValue() == null ? "" : safe(entry.getValue().getId());
      String key = canonicalSoundId(keyRaw);
      String id = canonicalSoundId(idRaw);
      // With preferSfxOnly, only events whose key or id starts with "sfx_" are scored.
      if (preferSfxOnly && !key.startsWith("sfx_") && !id.startsWith("sfx_")) continue;

      int score = scoreSoundEventCandidate(normalizedNeedle, key, id);
      if (score <= bestScore) continue;

      int idx = SoundEvent.getAssetMap().getIndex(keyRaw);
      if (idx <= 0) continue;

      bestScore = score;
      bestResolved = idRaw.isBlank() ? keyRaw : idRaw;
      bestIndex = idx;
    }

    return bestIndex > 0 ? new DebugSoundMatch(bestResolved, bestIndex) : null;
  }

  /**
   * For needle "kick" and key "sfx_mm_ancient_kick_01": contains gives 120, the overlap of "kick"
   * gives 18, and the kick bonus gives 200, for 338.
   */
  private static int scoreSoundEventCandidate(String needle, String key, String id) {
    if (needle.isBlank()) return 0;
    int score = 0;
    if (key.equals(needle) || id.equals(needle)) score += 500;
    if (key.contains(needle) || id.contains(needle)) score += 120;

    // Token overlap score helps when query contains multiple meaningful tokens.
    for (String part : needle.split("[^a-z0-9]+")) {
      // Parts shorter than three characters, such as "bd", add nothing through overlap.
      if (part.length() < 3) continue;
      if (key.contains(part) || id.contains(part)) score += 18;
    }

    if ("kick".equals(needle) || "bd".equals(needle)) {
      if (key.contains("kick") || id.contains("kick")) score += 200;
    }
    if ("snare".equals(needle) || "sn".equals(needle)) {
      if (key.contains("snare") || id.contains("snare")) score += 200;
    }
    if ("hat".equals(needle) || "hh".equals(needle)) {
      if (key.contains("hat") || id.contains("hat")) score += 180;
    }
    if ("clap".equals(needle) || "cp".equals(needle)) {
      if (key.contains("clap") || id.contains("clap")) score += 180;
    }
    if ("perc".equals(needle) && (key.contains("perc") || id.contains("perc"))) score += 170;
    if ("crash".equals(needle) && (key.contains("crash") || id.contains("crash"))) score += 170;
    if (("bass".equals(needle) || "sub".equals(needle)) && (key.contains("bass") || id.contains("bass") || key.contains("sub") || id.contains("sub"))) score += 170;
    if ("fx".equals(needle) && (key.contains("fx") || id.contains("fx"))) score += 140;

    return score;
  }

  /**
   * Maps text to a drum word, for example "07_Kick_01_SP.wav" to "kick". Text with no drum word is
   * returned in canonical form, so the hint is blank only for blank input.
   */
  private static String inferDrumHint(String raw) {
    String value = canonicalFileFragment(raw);
    if (value.isBlank()) return "";
    if (value.contains("kick") || value.equals("bd") || value.startsWith("bd:")) return "kick";
    if (value.contains("snare") || value.equals("sn") || value.startsWith("sn:")) return "snare";
    if (value.contains("hat") || value.contains("hihat") || value.equals("hh") || value.startsWith("hh:")) return "hat";
    if (value.contains("clap") || value.equals("cp") || value.startsWith("cp:")) return "clap";
    if (value.contains("perc")) return "perc";
    if (value.contains("crash")) return "crash";
    if (value.contains("bass") || value.contains("sub")) return "bass";
    if (value.contains("fx")) return "fx";
    return value;
  }

  /**
   * True when any layer file, lowercased with forward slashes and no .wav ending, contains the
   * fragment.
   */
  private static boolean containsSampleFileFragment(SoundEvent event, String fileNeedle) {
    if (event == null || fileNeedle.isBlank() || event.getLayers() == null) return false;
    for (SoundEventLayer layer : event.getLayers()) {
      if (layer == null || layer.getFiles() == null) continue;
      for (String file : layer.getFiles()) {
        String normalized = canonicalFileFragment(file);
        if (normalized.contains(fileNeedle)) return true;
      }
    }
    return false;
  }

  /**
   * "*SFX_Foo " becomes "sfx_foo"; all leading '*' characters are stripped.
   */
  private static String canonicalSoundId(String value) {
    String normalized = safe(value).trim().toLowerCase(Locale.ROOT);
    while (normalized.startsWith("*")) normalized = normalized.substring(1);
    return normalized;
  }

  /**
   * "Sounds\\Kick.WAV" becomes "sounds/kick".
   */
  private static String canonicalFileFragment(String value) {
    String normalized = safe(value).trim().toLowerCase(Locale.ROOT).replace('\\', '/');
    if (normalized.endsWith(".wav")) normalized = normalized.substring(0, normalized.length() - 4);
    return normalized;
  }

  private static String safe(String value) {
    return value == null ? "" : value;
  }

  /**
   * Counts events whose canonical key or id starts with the prefix.
   */
  private static int countLoadedSoundEventsByPrefix(String prefix) {
    String canonicalPrefix = safe(prefix).toLowerCase(Locale.ROOT);
    int count = 0;
    for (Entry<String, SoundEvent> entry : SoundEvent.getAssetMap().getAssetMap().entrySet()) {
      String key = canonicalSoundId(entry.getKey());
      String id = canonicalSoundId(entry.getValue() == null ? "" : entry.getValue().getId());
      if (key.startsWith(canonicalPrefix) || id.startsWith(canonicalPrefix)) {
        count++;
      }
    }
    return count;
  }

  /**
   * Used when a token is not a voice of the channel's kit; each entry carries its own volume and
   * pitch, for example hh at 0.8 volume and 1.6 pitch.
   */
  private void registerAmbientAliases() {
    this.aliasMap.put("bd", new SoundAlias("SFX_MM_Default_Kick_01", SoundCategory.SFX, 1.0F, 0.9F));
    this.aliasMap.put("sn", new SoundAlias("SFX_MM_Default_Snare_01", SoundCategory.SFX, 1.0F, 1.1F));
    this.aliasMap.put("hh", new SoundAlias("SFX_MM_Default_Hat_01", SoundCategory.SFX, 0.8F, 1.6F));
    this.aliasMap.put("cp", new SoundAlias("SFX_MM_Default_Clap_01", SoundCategory.SFX, 0.9F, 1.3F));
    this.aliasMap.put(
            "amb.forest", new SoundAlias("SFX_Z1_Emit_Forest_Gen_Day_Winds", SoundCategory.Ambient, 0.8F, 1.0F));
    this.aliasMap.put("amb.shore", new SoundAlias("SFX_Z1_Emit_Shore_Waves", SoundCategory.Ambient, 0.85F, 1.0F));
    this.aliasMap.put("amb.wind", new SoundAlias("SFX_Emit_Wind_Gusts", SoundCategory.Ambient, 0.75F, 1.0F));
    this.aliasMap.put("music.duck", new SoundAlias("SFX_Music_Ducking_2db", SoundCategory.Music, 1.0F, 1.0F));
  }

  /**
   * Expires a selection lazily when it is read, as well as in maintenance.
   */
  private EditingBlock getEditingBlock(Ref<EntityStore> playerRef) {
    EditingBlock eb = this.editingBlockByPlayer.get(playerRef);
    if (eb == null) {
      return null;
    } else {
      if (System.currentTimeMillis() - eb.selectedAtMs > EDIT_TIMEOUT_MS) {
        this.editingBlockByPlayer.remove(playerRef);
        return null;
      } else {
        return eb;
      }
    }
  }

  /**
   * Integer division truncates: 120 bpm gives 125 ms, 130 bpm gives 115 ms.
   */
  static long stepMsForBpm(int bpm) {
    return 60_000L / (bpm * 4);
  }  // 16th note

  static long cycleMsForBpm(int bpm) {
    return stepMsForBpm(bpm) * 16L;
  }

  /**
   * Starts a daemon thread that sleeps in 1 ms steps while any session is active. An interrupt
   * ends the loop, and the thread restarts itself if sessions became active as it ended.
   */
  private void ensureTimerResolutionThread() {
    if (this.timerResolutionActive.compareAndSet(false, true)) {
      Thread t =
              new Thread(
                      () -> {
                        while (!this.activeSessions.isEmpty()) {
                          try {
                            Thread.sleep(1L);
                          } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                          }
                        }

                        this.timerResolutionActive.set(false);
                        if (!this.activeSessions.isEmpty()) this.ensureTimerResolutionThread();
                      },
                      "MusicMenu-TimerRes");
      t.setDaemon(true);
      t.start();
    }
  }

  /**
   * Nanosecond precision avoids the truncation drift of the millisecond form: 130 bpm gives
   * 115,384,615 ns.
   */
  static long stepNsForBpm(int bpm) {
    return 60_000_000_000L / (bpm * 4L);
  }

  static long cycleNsForBpm(int bpm) {
    return stepNsForBpm(bpm) * 16L;
  }

  /**
   * An immutable list of CHANNEL_COUNT empty channels, all stamped with the same time.
   */
  private static List<Composition> createEmptyChannels(long now) {
    List<Composition> channels = new ArrayList<>(CHANNEL_COUNT);

    for (int i = 0; i < CHANNEL_COUNT; ++i) {
      channels.add(emptyComposition(now));
    }

    return Collections.unmodifiableList(channels);
  }

  private static Composition emptyComposition(long now) {
    return new Composition(Composition.SCHEMA_VERSION, "", List.of(), 0, "default", DEFAULT_CHANNEL_VOLUME, 0f, null, now, now, 0L, 0);
  }

  /**
   * NaN or infinity gives 1, 1.5 gives 1, and -0.2 gives 0.
   */
  private static float clampVolume(float volume) {
    return !Float.isNaN(volume) && !Float.isInfinite(volume)
            ? Math.max(MIN_CHANNEL_VOLUME, Math.min(MAX_CHANNEL_VOLUME, volume))
            : DEFAULT_CHANNEL_VOLUME;
  }

  /**
   * Every list placed here by this class is unmodifiable, so channels change only by replacing the
   * whole record.
   */
  private record SessionData(List<Composition> channels, String ownerId, int bpm, String kitId) {}

  /**
   * Per-block arrays indexed by channel: start time, scheduling watermark, edit generation, and
   * the last fired step, token, sound id and fire time for display.
   */
  private static final class ChannelPlaybackState {
    long[] channelStartNs;
    long[] scheduledUpToNs;
    long[] channelPatternGeneration;
    int[] currentVisualSteps;
    String[] currentVisualTokens;
    String[] currentVisualSoundIds;
    long[] currentVisualAtNs;

    ChannelPlaybackState(int channelCount, long startTime) {
      this.channelStartNs = new long[channelCount];
      this.scheduledUpToNs = new long[channelCount];
      this.channelPatternGeneration = new long[channelCount];
      this.currentVisualSteps = new int[channelCount];
      this.currentVisualTokens = new String[channelCount];
      this.currentVisualSoundIds = new String[channelCount];
      this.currentVisualAtNs = new long[channelCount];
      // The watermark starts at the start time, so the first tick schedules from the very
      // beginning of cycle 0.
      Arrays.fill(this.channelStartNs, startTime);
      Arrays.fill(this.scheduledUpToNs, startTime);
      Arrays.fill(this.currentVisualSteps, -1);
      Arrays.fill(this.currentVisualTokens, "-");
      Arrays.fill(this.currentVisualSoundIds, "-");
    }
  }

  /**
   * Value equality over world name and coordinates lets keys built at different times find the
   * same map entries.
   */
  public record BlockKey(String worldName, int x, int y, int z) {
    static BlockKey from(String worldName, Vector3i pos) {
      return new BlockKey(worldName, pos.getX(), pos.getY(), pos.getZ());
    }

    String coords() {
      return this.x + "," + this.y + "," + this.z;
    }
  }

  private record ActorContext(String id, boolean isAdmin) {}

  private record EditingBlock(BlockKey key, long selectedAtMs) {}

  private record PlaybackTarget(String worldName, double x, double y, double z) {}

  private record SoundAlias(String soundEventId, SoundCategory category, float volume, float pitch) {}

  private record DebugSoundMatch(String resolvedId, int index) {}

  /**
   * Carries the pattern now stored for the channel, which is the previous one when the change
   * fails.
   */
  record PatternApplyResult(boolean success, String pattern, String message) {}

  record ActionResult(boolean success, String message) {}

  record KitAccess(String kitId, boolean unlocked) {}

  enum ToggleResult {
    PLAYING,
    STOPPED,
    NO_PATTERN,
    LIMIT_REACHED,
    FORBIDDEN
  }

  /**
   * variantIndex is 1-based, matching the variant numbers resolveAlias accepts after a colon.
   */
  record SampleEntry(String kitId, String voiceKey, String soundId, int variantIndex) {
  }

  // Returns all samples for a list of voice keys across ALL kits/libraries.
  // Shorts (filename ends with _Short) are sorted last.
  List<SampleEntry> getAllSamplesForVoices(List<String> voiceKeys) {
    List<SampleEntry> out = new ArrayList<>();
    List<SampleEntry> shorts = new ArrayList<>();
    for (DrumKit kit : kitRegistry.allKits()) {
      for (String voice : voiceKeys) {
        // Kits without this voice are skipped.
        List<String> sounds = kit.sounds().get(voice.toLowerCase());
        if (sounds == null) continue;
        for (int i = 0; i < sounds.size(); i++) {
          SampleEntry entry = new SampleEntry(kit.id(), voice, sounds.get(i), i + 1);
          // Short samples go to a separate list that is appended after all others, keeping kit and
          // voice order inside each group.
          if (sounds.get(i).endsWith("_Short")) {
            shorts.add(entry);
          } else {
            out.add(entry);
          }
        }
      }
    }
    out.addAll(shorts);
    return out;
  }

  // Returns all Hytale SFX_ sounds whose key matches the search term.
  // Excludes SFX_MM_ prefixed sounds.
  List<SampleEntry> getAllHytaleSfxSamples(String search) {
    String term = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
    List<SampleEntry> out = new ArrayList<>();
    for (Entry<String, SoundEvent> e : SoundEvent.getAssetMap().getAssetMap().entrySet()) {
      String key = e.getKey();
      // Starred keys are skipped, so each sound is listed under its plain key only.
      if (key == null || key.startsWith("*")) continue;
      String upper = key.toUpperCase(Locale.ROOT);
      if (!upper.startsWith("SFX_")) continue;
      if (upper.startsWith("SFX_MM_")) continue;
      if (!term.isEmpty()) {
        // Strip "SFX_" prefix and replace underscores with spaces for readable matching.
        // SFX_Golem_Earth_Stomp -> "golem earth stomp"
        String display = key.substring(4).replace('_', ' ').toLowerCase(Locale.ROOT);
        if (!display.contains(term)) continue;
      }
      out.add(new SampleEntry("hytale", key, key, 1));
    }
    // Sorted by sound id, which for these entries equals the asset key.
    out.sort(Comparator.comparing(SampleEntry::soundId));
    return Collections.unmodifiableList(out);
  }

  public record UserSample(String name, String soundId, String kitId, String voiceKey, float pitchSemitones) {}
  private final Map<String, List<UserSample>> userSamplesByActorId = new ConcurrentHashMap<>();
  /**
   * saveUserSample refuses a new sample once an actor has this many.
   */
  private static final int MAX_USER_SAMPLES = 50;
  /**
   * Returns a read-only view of the actor's list, not a copy, or an empty list.
   */
  public List<UserSample> getUserSamples(String actorId) {
    return Collections.unmodifiableList(
            userSamplesByActorId.getOrDefault(actorId, Collections.emptyList()));
  }

  /**
   * Creates the actor's synchronized list on first use and marks persistence dirty after adding;
   * false means the actor already has MAX_USER_SAMPLES.
   */
  public boolean saveUserSample(String actorId, UserSample sample) {
    List<UserSample> list = userSamplesByActorId.computeIfAbsent(
            actorId, k -> Collections.synchronizedList(new ArrayList<>()));
    if (list.size() >= MAX_USER_SAMPLES) return false; // at capacity
    list.add(sample);
    this.markPersistenceDirty();
    return true;
  }

  /**
   * Plays a sound only to one player at the block's playback target, at full volume, with pitch
   * clamped to ±12 semitones; +12 doubles the pitch.
   */
  void playPreviewForPlayer(PlayerRef ref, BlockKey key, String soundId, float pitchSemitones) {
    if (ref == null || soundId == null || soundId.isBlank()) return;
    Integer idx = soundIndexCache.computeIfAbsent(soundId, this::lookupSoundIndex);
    if (idx == null || idx <= 0) return;
    float clampedSemitones = Math.max(-12f, Math.min(12f, pitchSemitones));
    float pitchRatio = clampedSemitones == 0f ? 1f : (float) Math.pow(2.0, clampedSemitones / 12.0);
    PlaybackTarget target = resolvePlaybackTarget(key);
    World world = Universe.get().getWorld(target.worldName());
    if (world == null) return;
    world.execute(() -> SoundUtil.playSoundEvent3dToPlayer(ref.getReference(), idx,
            SoundCategory.SFX, target.x(), target.y(), target.z(), 1f, pitchRatio,
            world.getEntityStore().getStore()));
  }

  /**
   * The Gson shape of the whole file.
   */
  private static class PersistenceData {
    int schemaVersion;
    List<StoredSession> sessions;
    Map<String, List<UserSample>> userSamples;
  }

  private static class StoredSession {
    BlockKey blockKey;
    /**
     * Only read when loading older files; saves write channels instead.
     */
    Composition composition;
    List<Composition> channels;
    String ownerId;
    int bpm;
    String kitId;
    /**
     * Boxed, so an absent value stays null and the getter default applies, instead of reading as
     * 0.
     */
    Integer masterVolumePercent;
    Integer swingPercent;
  }
}

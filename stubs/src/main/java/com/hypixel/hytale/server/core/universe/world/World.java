// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.math.vector.Vector3i;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** A world: its blocks, its entities and players, and the one thread that runs its tasks in order. */
public class World {

    private final String name;
    private final Consumer<String> log;
    private final EntityStore entityStore = new EntityStore(this);
    private final Map<Vector3i, BlockType> blocks = new ConcurrentHashMap<>();
    private final List<PlayerRef> playerRefs = new CopyOnWriteArrayList<>();
    private final ThreadPoolExecutor thread;

    public World(String name, Consumer<String> log) {
        this.name = name;
        this.log = log;
        this.thread = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, "WorldThread - " + name);
            t.setDaemon(true);
            return t;
        });
    }

    public String getName() {
        return name;
    }

    /** Queues a task on the world thread; a task that throws is logged and the next one runs. */
    public void execute(Runnable task) {
        thread.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException ex) {
                log.accept("[SEVERE] [World " + name + "] task failed: " + ex);
            }
        });
    }

    /** Runs a task on the world thread and waits for it. */
    public void executeAndWait(Runnable task) throws InterruptedException {
        try {
            thread.submit(task).get();
        } catch (ExecutionException ex) {
            throw new IllegalStateException(ex.getCause());
        }
    }

    /** Waits until the world thread has run out of work and stayed idle for a moment, at most about a second. */
    public void awaitQuiet() throws InterruptedException {
        for (int round = 0; round < 20; round++) {
            executeAndWait(() -> { });
            long done = thread.getCompletedTaskCount();
            Thread.sleep(40L);
            if (thread.getCompletedTaskCount() == done && thread.getQueue().isEmpty()) return;
        }
    }

    public BlockType getBlockType(Vector3i position) {
        return position == null ? null : blocks.get(position);
    }

    public BlockType getBlockType(int x, int y, int z) {
        return blocks.get(new Vector3i(x, y, z));
    }

    public void setBlockType(Vector3i position, BlockType blockType) {
        blocks.put(position, blockType);
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    public List<PlayerRef> getPlayerRefs() {
        return playerRefs;
    }

    public void addPlayer(PlayerRef playerRef) {
        playerRefs.add(playerRef);
    }

    public void shutdown() {
        thread.shutdownNow();
    }
}

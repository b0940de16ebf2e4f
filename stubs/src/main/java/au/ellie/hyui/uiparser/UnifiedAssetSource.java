// Stand-in for the HyUI library (not the real one), written from what the Music Box plug-in calls. It keeps page state; it draws nothing.
package au.ellie.hyui.uiparser;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The directories that files named by page HTML are looked up in. */
public class UnifiedAssetSource {

    private final List<Path> paths = new CopyOnWriteArrayList<>();

    public void addPath(Path path) {
        paths.add(path);
    }
}

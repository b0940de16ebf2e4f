// Stand-in for the HyUI library (not the real one), written from what the Music Box plug-in calls. It keeps page state; it draws nothing.
package au.ellie.hyui.uiparser;

public final class UIParseOptions {

    private static volatile UnifiedAssetSource defaultAssetSource = new UnifiedAssetSource();

    private UIParseOptions() {
    }

    public static void setDefaultAssetSource(UnifiedAssetSource source) {
        defaultAssetSource = source;
    }
}

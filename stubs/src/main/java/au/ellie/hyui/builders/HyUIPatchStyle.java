// Stand-in for the HyUI library (not the real one), written from what the Music Box plug-in calls. It keeps page state; it draws nothing.
package au.ellie.hyui.builders;

/** A background style. */
public class HyUIPatchStyle {

    private String color;

    public HyUIPatchStyle setColor(String color) {
        this.color = color;
        return this;
    }

    public String getColor() {
        return color;
    }
}

// Stand-in for the HyUI library (not the real one), written from what the Music Box plug-in calls. It keeps page state; it draws nothing.
package au.ellie.hyui.builders;

/** One element of a page and its state as the player sees it. */
public class UIElementBuilder<T extends UIElementBuilder<T>> {

    private final String id;
    private final String kind;
    private final UIElementBuilder<?> parent;
    protected String text;
    protected Object value;
    protected String background;
    private boolean visible = true;

    protected UIElementBuilder(String id, String kind, UIElementBuilder<?> parent) {
        this.id = id;
        this.kind = kind;
        this.parent = parent;
    }

    @SuppressWarnings("unchecked")
    public T withVisible(boolean visible) {
        this.visible = visible;
        return (T) this;
    }

    public String getId() {
        return id;
    }

    /** Shown when it and every element around it are visible. */
    public boolean isShown() {
        return visible && (parent == null || parent.isShown());
    }

    Object getValue() {
        return value;
    }

    String describe() {
        StringBuilder line = new StringBuilder(id == null ? "-" : id).append(' ').append(kind);
        if (text != null) line.append(" \"").append(text).append('"');
        if (value != null) line.append(" value=\"").append(value).append('"');
        if (background != null) line.append(" bg=").append(background);
        if (!isShown()) line.append(" hidden");
        return line.toString();
    }
}

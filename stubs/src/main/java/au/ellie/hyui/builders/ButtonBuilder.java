// Stand-in for the HyUI library (not the real one), written from what the Music Box plug-in calls. It keeps page state; it draws nothing.
package au.ellie.hyui.builders;

public class ButtonBuilder extends UIElementBuilder<ButtonBuilder> {

    ButtonBuilder(String id, UIElementBuilder<?> parent) {
        super(id, "button", parent);
    }

    public ButtonBuilder withText(String text) {
        this.text = text;
        return this;
    }
}

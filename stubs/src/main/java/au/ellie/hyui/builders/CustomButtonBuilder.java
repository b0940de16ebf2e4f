// Stand-in for the HyUI library (not the real one), written from what the Music Box plug-in calls. It keeps page state; it draws nothing.
package au.ellie.hyui.builders;

public class CustomButtonBuilder extends UIElementBuilder<CustomButtonBuilder> {

    CustomButtonBuilder(String id, UIElementBuilder<?> parent) {
        super(id, "custom-button", parent);
    }

    public CustomButtonBuilder withText(String text) {
        this.text = text;
        return this;
    }

    public CustomButtonBuilder withBackground(HyUIPatchStyle style) {
        this.background = style.getColor();
        return this;
    }
}

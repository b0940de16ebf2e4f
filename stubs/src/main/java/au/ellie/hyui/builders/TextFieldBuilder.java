// Stand-in for the HyUI library (not the real one), written from what the Music Box plug-in calls. It keeps page state; it draws nothing.
package au.ellie.hyui.builders;

public class TextFieldBuilder extends UIElementBuilder<TextFieldBuilder> {

    TextFieldBuilder(String id, UIElementBuilder<?> parent) {
        super(id, "text-field", parent);
    }

    public TextFieldBuilder withValue(String value) {
        this.value = value;
        return this;
    }
}

// Stand-in for the HyUI library (not the real one), written from what the Music Box plug-in calls. It keeps page state; it draws nothing.
package au.ellie.hyui.builders;

public class SliderBuilder extends UIElementBuilder<SliderBuilder> {

    SliderBuilder(String id, UIElementBuilder<?> parent) {
        super(id, "slider", parent);
    }

    public SliderBuilder withValue(int value) {
        this.value = value;
        return this;
    }
}

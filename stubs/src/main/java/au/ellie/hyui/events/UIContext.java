// Stand-in for the HyUI library (not the real one), written from what the Music Box plug-in calls. It keeps page state; it draws nothing.
package au.ellie.hyui.events;

import au.ellie.hyui.builders.HyUIPage;
import au.ellie.hyui.builders.UIElementBuilder;

import java.util.Optional;
import java.util.function.Consumer;

/** What an event listener may do with the page the event came from. Edits are sent by updatePage. */
public interface UIContext {

    <E> void editById(String id, Class<E> type, Consumer<E> edit);

    void editById(String id, Consumer<UIElementBuilder<?>> edit);

    Optional<UIElementBuilder<?>> getByIdRaw(String id);

    /** The value the player sees in a text field or slider. */
    Optional<Object> getValue(String id);

    void updatePage(boolean clear);

    /** The page, while it is still the one the player has open. */
    Optional<HyUIPage> getPage();
}

// Stand-in for the HyUI library (not the real one), written from what the Music Box plug-in calls. It keeps page state; it draws nothing.
package au.ellie.hyui.builders;

import au.ellie.hyui.events.UIContext;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Builds a page from HTML. Every element with an id is registered; buttons, labels and inputs
 * without one are kept for display only.
 */
public class PageBuilder {

    private CustomPageLifetime lifetime = CustomPageLifetime.CanDismiss;
    private boolean persistentEdits;
    private String title = "";
    private final Map<String, UIElementBuilder<?>> elementRegistry = new LinkedHashMap<>();
    private final List<UIElementBuilder<?>> elements = new ArrayList<>();
    private final Map<String, List<BiConsumer<Object, UIContext>>> listeners = new LinkedHashMap<>();
    /** Edits made through a page's context, by element id, kept while persistent edits are enabled. */
    private final Map<String, List<Runnable>> persistentElementEdits = Collections.synchronizedMap(new LinkedHashMap<>());

    public static PageBuilder pageForPlayer(PlayerRef playerRef) {
        return new PageBuilder();
    }

    public PageBuilder withLifetime(CustomPageLifetime lifetime) {
        this.lifetime = lifetime;
        return this;
    }

    public PageBuilder enablePersistentElementEdits(boolean enabled) {
        this.persistentEdits = enabled;
        return this;
    }

    public PageBuilder fromHtml(String html) {
        for (Element child : Jsoup.parse(html).body().children()) parse(child, null);
        return this;
    }

    private void parse(Element el, UIElementBuilder<?> parent) {
        if (title.isEmpty() && el.hasAttr("data-hyui-title")) title = el.attr("data-hyui-title");
        String id = el.id().isEmpty() ? null : el.id();
        UIElementBuilder<?> built = create(el, id, parent);
        if (built != null) {
            String bg = el.attr("data-hyui-default-bg");
            if (bg.contains("background-color:")) built.background = bg.substring(bg.indexOf(':') + 1).trim();
            elements.add(built);
            if (id != null) elementRegistry.put(id, built);
        }
        for (Element child : el.children()) parse(child, built != null ? built : parent);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static UIElementBuilder<?> create(Element el, String id, UIElementBuilder<?> parent) {
        switch (el.tagName()) {
            case "button":
                if (el.hasClass("custom-textbutton")) return new CustomButtonBuilder(id, parent).withText(el.text());
                return new ButtonBuilder(id, parent).withText(el.text());
            case "input":
                if ("range".equals(el.attr("type"))) {
                    return new SliderBuilder(id, parent).withValue(Integer.parseInt(el.attr("value").isEmpty() ? "0" : el.attr("value")));
                }
                return new TextFieldBuilder(id, parent).withValue(el.attr("value"));
            case "label":
                UIElementBuilder label = new UIElementBuilder(id, "label", parent);
                label.text = el.text();
                return label;
            default:
                return id == null ? null : new UIElementBuilder(id, el.tagName(), parent);
        }
    }

    public Map<String, UIElementBuilder<?>> getElementRegistry() {
        return elementRegistry;
    }

    /** Changes an element before the page is opened; an element of another class is left alone. */
    public <E> PageBuilder editById(String id, Class<E> type, Consumer<E> edit) {
        UIElementBuilder<?> el = elementRegistry.get(id);
        if (type.isInstance(el)) edit.accept(type.cast(el));
        return this;
    }

    public PageBuilder addEventListener(String id, CustomUIEventBindingType type, BiConsumer<Object, UIContext> listener) {
        listeners.computeIfAbsent(id + "|" + type, k -> new ArrayList<>()).add(listener);
        return this;
    }

    /** Opens the page for the player in place of the page they have open. */
    public HyUIPage open(PlayerRef playerRef, Store<EntityStore> store) {
        Player player = store.getComponent(playerRef.getReference(), Player.getComponentType());
        HyUIPage page = new HyUIPage(this, player.getPageManager());
        player.getPageManager().openCustomPage(page);
        return page;
    }

    boolean isDismissable() {
        return lifetime == CustomPageLifetime.CanDismiss;
    }

    String getTitle() {
        return title;
    }

    List<UIElementBuilder<?>> getElements() {
        return elements;
    }

    List<BiConsumer<Object, UIContext>> getListeners(String id, CustomUIEventBindingType type) {
        return listeners.getOrDefault(id + "|" + type, List.of());
    }

    void recordPersistentEdit(String id, Runnable edit) {
        if (persistentEdits) persistentElementEdits.computeIfAbsent(id, k -> new ArrayList<>()).add(edit);
    }
}

// Stand-in for the HyUI library (not the real one), written from what the Music Box plug-in calls. It keeps page state; it draws nothing.
package au.ellie.hyui.builders;

import au.ellie.hyui.events.UIContext;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomPage;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * An opened page. Edits made through its context wait in the delegate's queue until updatePage
 * applies them to the elements, which hold what the player sees.
 */
public class HyUIPage implements CustomPage {

    private final Delegate delegate;
    private final PageManager pageManager;
    private final Context context = new Context();
    private volatile boolean open = true;

    HyUIPage(PageBuilder builder, PageManager pageManager) {
        this.delegate = new Delegate(builder);
        this.pageManager = pageManager;
    }

    public void close() {
        pageManager.closeCustomPage(this);
    }

    @Override
    public void closed() {
        open = false;
    }

    @Override
    public boolean dismissable() {
        return delegate.rootElementBuilder.isDismissable();
    }

    @Override
    public String click(String elementId) {
        return fire(elementId, UIElementBuilder.class, CustomUIEventBindingType.Activating, null, null);
    }

    @Override
    public String type(String elementId, String text) {
        return fire(elementId, TextFieldBuilder.class, CustomUIEventBindingType.FocusLost, text, text);
    }

    @Override
    public String slide(String elementId, double value) {
        return fire(elementId, SliderBuilder.class, CustomUIEventBindingType.ValueChanged, (int) Math.round(value), value);
    }

    /** The player acts on a shown element: its value becomes shownValue, then the listeners run with eventValue. */
    private String fire(String id, Class<?> kind, CustomUIEventBindingType type, Object shownValue, Object eventValue) {
        UIElementBuilder<?> el = delegate.rootElementBuilder.getElementRegistry().get(id);
        if (!open) return "the page is closed";
        if (!kind.isInstance(el)) return "no " + kind.getSimpleName() + " with id " + id + " on this page";
        if (!el.isShown()) return id + " is hidden";
        if (shownValue != null) el.value = shownValue;
        for (BiConsumer<Object, UIContext> listener : delegate.rootElementBuilder.getListeners(id, type)) {
            listener.accept(eventValue, context);
        }
        return null;
    }

    @Override
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        lines.add("page " + delegate.rootElementBuilder.getTitle());
        for (UIElementBuilder<?> el : delegate.rootElementBuilder.getElements()) lines.add("  " + el.describe());
        return lines;
    }

    private static final class Delegate {
        private final List<Runnable> editCallbacks = Collections.synchronizedList(new ArrayList<>());
        private final PageBuilder rootElementBuilder;

        private Delegate(PageBuilder rootElementBuilder) {
            this.rootElementBuilder = rootElementBuilder;
        }
    }

    private final class Context implements UIContext {

        @Override
        public <E> void editById(String id, Class<E> type, Consumer<E> edit) {
            UIElementBuilder<?> el = delegate.rootElementBuilder.getElementRegistry().get(id);
            if (!type.isInstance(el)) return;
            Runnable apply = () -> edit.accept(type.cast(el));
            delegate.editCallbacks.add(apply);
            delegate.rootElementBuilder.recordPersistentEdit(id, apply);
        }

        @Override
        @SuppressWarnings({"rawtypes", "unchecked"})
        public void editById(String id, Consumer<UIElementBuilder<?>> edit) {
            editById(id, UIElementBuilder.class, (Consumer) edit);
        }

        @Override
        public Optional<UIElementBuilder<?>> getByIdRaw(String id) {
            return Optional.ofNullable(delegate.rootElementBuilder.getElementRegistry().get(id));
        }

        @Override
        public Optional<Object> getValue(String id) {
            return getByIdRaw(id).map(UIElementBuilder::getValue);
        }

        /** Applies the queued edits; with no client to redraw, a full and a partial update are the same. */
        @Override
        public void updatePage(boolean clear) {
            List<Runnable> pending;
            synchronized (delegate.editCallbacks) {
                pending = new ArrayList<>(delegate.editCallbacks);
                delegate.editCallbacks.clear();
            }
            pending.forEach(Runnable::run);
            pageManager.pageUpdated();
        }

        @Override
        public Optional<HyUIPage> getPage() {
            return open ? Optional.of(HyUIPage.this) : Optional.empty();
        }
    }
}

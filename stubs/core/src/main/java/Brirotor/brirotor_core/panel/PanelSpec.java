// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.panel;

import Brirotor.brirotor_core._uiMethods.menu.MenuCategory;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/** How a panel is listed, who may open it, how it renders and how it falls back. */
public final class PanelSpec {
    final String titleRef;
    final String webScope;
    final String webPath;
    final Predicate<Player> access;
    final MenuCategory category;
    final Material icon;
    final String descriptionRef;
    final boolean dialogFallback;
    final Consumer<Player> fallback;
    final Function<PanelContext, Panel> render;

    private PanelSpec(Builder b) {
        titleRef = b.titleRef;
        webScope = b.webScope;
        webPath = b.webPath;
        access = b.access;
        category = b.category;
        icon = b.icon;
        descriptionRef = b.descriptionRef;
        dialogFallback = b.dialogFallback;
        fallback = b.fallback;
        render = Objects.requireNonNull(b.render, "render");
    }

    public static Builder builder(String titleRef) {
        return new Builder(titleRef);
    }

    /** Every step changes this builder in place and returns it. */
    public static final class Builder {
        private final String titleRef;
        private String webScope;
        private String webPath;
        private Predicate<Player> access = player -> true;
        private MenuCategory category;
        private Material icon;
        private String descriptionRef;
        private boolean dialogFallback;
        private Consumer<Player> fallback;
        private Function<PanelContext, Panel> render;

        private Builder(String titleRef) {
            this.titleRef = titleRef;
        }

        /** Also offered to the web module of that scope (kept with the spec). */
        public Builder web(String scope, String path) {
            webScope = scope;
            webPath = path;
            return this;
        }

        public Builder access(Predicate<Player> access) {
            this.access = Objects.requireNonNull(access, "access");
            return this;
        }

        /** Lists the panel in the menu directory under the category. */
        public Builder menu(MenuCategory category, Material icon, String descriptionRef) {
            this.category = category;
            this.icon = icon;
            this.descriptionRef = descriptionRef;
            return this;
        }

        /** Whether the fallback opener may stand in when the panel cannot be drawn. */
        public Builder dialogFallback(boolean dialogFallback) {
            this.dialogFallback = dialogFallback;
            return this;
        }

        public Builder fallback(Consumer<Player> fallback) {
            this.fallback = fallback;
            return this;
        }

        public Builder render(Function<PanelContext, Panel> render) {
            this.render = render;
            return this;
        }

        public PanelSpec build() {
            return new PanelSpec(this);
        }
    }
}

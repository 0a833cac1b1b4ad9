// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTab (a titled list of items with an icon).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public final class CreativeModeTab {
    private final Component title;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;

    private CreativeModeTab(Component title, Supplier<ItemStack> iconGenerator, DisplayItemsGenerator displayItemsGenerator) {
        this.title = title;
        this.iconGenerator = iconGenerator;
        this.displayItemsGenerator = displayItemsGenerator;
    }

    public static Builder builder() {
        return new Builder();
    }

    public ItemStack getIconItem() {
        return iconGenerator.get();
    }

    /** Runs the tab's generator and returns the items in the order they were accepted. */
    public List<ItemStack> getDisplayItems() {
        List<ItemStack> items = new ArrayList<>();
        // Builds a fresh list on each call, with empty parameters, ignoring visibility and keeping
        // duplicates. Minecraft fills the tab once when it builds its contents and throws when the
        // same stack is added twice.
        displayItemsGenerator.accept(new ItemDisplayParameters(), (item, visibility) -> items.add(new ItemStack(item)));
        return items;
    }

    public record ItemDisplayParameters() {
    }

    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS
    }

    @FunctionalInterface
    public interface Output {
        void accept(ItemLike item, TabVisibility visibility);

        default void accept(ItemLike item) {
            accept(item, TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public static final class Builder {
        private Component title = Component.empty();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> {
        };

        public Builder title(Component title) {
            this.title = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> iconGenerator) {
            this.iconGenerator = iconGenerator;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator displayItemsGenerator) {
            this.displayItemsGenerator = displayItemsGenerator;
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab(title, iconGenerator, displayItemsGenerator);
        }
    }
}

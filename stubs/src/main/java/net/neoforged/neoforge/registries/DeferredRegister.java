// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredRegister: entries registered, and their holders bound,
// when the loader posts RegisterEvent for the register's registry.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean registeredOnBus;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public static Blocks createBlocks(String namespace) {
        return new Blocks(namespace);
    }

    public static Items createItems(String namespace) {
        return new Items(namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        return register(name, id -> supplier.get());
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Function<ResourceLocation, ? extends I> factory) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, name);
        DeferredHolder<T, I> holder = createHolder(registryKey, id);
        add(holder, () -> factory.apply(id));
        return holder;
    }

    protected <I extends T> DeferredHolder<T, I> createHolder(ResourceKey<? extends Registry<T>> key, ResourceLocation id) {
        return DeferredHolder.create(key, id);
    }

    protected void add(DeferredHolder<T, ? extends T> holder, Supplier<? extends T> supplier) {
        if (registeredOnBus) {
            throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        }
        if (entries.keySet().stream().anyMatch(existing -> existing.getId().equals(holder.getId()))) {
            throw new IllegalArgumentException("Duplicate registration " + holder.getId());
        }
        entries.put(holder, supplier);
    }

    /**
     * Unlike NeoForge, which throws IllegalStateException when a register is attached to a second
     * event bus, this stub just adds another listener on each call.
     */
    public void register(IEventBus bus) {
        bus.addListener(this::addEntries);
    }

    @SuppressWarnings("unchecked")
    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) {
            return;
        }
        registeredOnBus = true;
        entries.forEach((holder, supplier) -> {
            T value = supplier.get();
            event.register(registryKey, holder.getId(), () -> value);
            holder.bind(value);
        });
    }

    public static class Blocks extends DeferredRegister<Block> {
        protected Blocks(String namespace) {
            super(Registries.BLOCK, namespace);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected <I extends Block> DeferredHolder<Block, I> createHolder(ResourceKey<? extends Registry<Block>> key, ResourceLocation id) {
            return (DeferredHolder<Block, I>) DeferredBlock.createBlock(id);
        }

        @SuppressWarnings("unchecked")
        public <B extends Block> DeferredBlock<B> registerBlock(String name, Function<BlockBehaviour.Properties, ? extends B> factory,
                                                             BlockBehaviour.Properties properties) {
            return (DeferredBlock<B>) register(name, () -> factory.apply(properties));
        }
    }

    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) {
            super(Registries.ITEM, namespace);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected <I extends Item> DeferredHolder<Item, I> createHolder(ResourceKey<? extends Registry<Item>> key, ResourceLocation id) {
            return (DeferredHolder<Item, I>) DeferredItem.createItem(id);
        }

        @SuppressWarnings("unchecked")
        public <I extends Item> DeferredItem<I> registerItem(String name, Function<Item.Properties, ? extends I> factory, Item.Properties properties) {
            return (DeferredItem<I>) register(name, () -> factory.apply(properties));
        }

        public DeferredItem<BlockItem> registerSimpleBlockItem(String name, Supplier<? extends Block> block, Item.Properties properties) {
            return registerItem(name, itemProperties -> new BlockItem(block.get(), itemProperties), properties);
        }
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: an entity factory, registered by id.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new);
    public static final EntityType<WanderingTrader> WANDERING_TRADER = register("wandering_trader", WanderingTrader::new);
    /**
     * These make plain PathfinderMob objects here; the game's zombie and enderman types make their
     * own Zombie and EnderMan classes.
     */
    public static final EntityType<PathfinderMob> ZOMBIE = register("zombie", PathfinderMob::new);
    public static final EntityType<PathfinderMob> ENDERMAN = register("enderman", PathfinderMob::new);

    private final EntityFactory<T> factory;

    public EntityType(EntityFactory<T> factory) {
        this.factory = factory;
    }

    public static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, "minecraft:" + name, new EntityType<>(factory));
    }

    public T create(Level level) {
        return factory.create(this, level);
    }

    public Component getDescription() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return Component.translatable("entity." + id.getNamespace() + "." + id.getPath());
    }

    public static Optional<Entity> create(CompoundTag tag, Level level) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.tryParse(tag.getString("id"))).orElse(null);
        if (type == null) {
            return Optional.empty();
        }
        Entity entity = type.create(level);
        entity.load(tag);
        return Optional.of(entity);
    }

    /** Makes the saved entity and hands it to the function (which may move it); null when the id is unknown. */
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> function) {
        // Passengers in the tag are not loaded here, unlike the game, which loads them recursively
        // and seats them.
        return create(tag, level).map(function).orElse(null);
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}

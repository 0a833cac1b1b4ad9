// Stand-in for Minecraft's net.minecraft.world.level.entity.EntityTypeTest (selects entities by class).
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    T tryCast(B entity);

    Class<? extends B> getBaseClass();

    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return new EntityTypeTest<>() {
            @Override
            public T tryCast(B entity) {
                return type.isInstance(entity) ? type.cast(entity) : null;
            }

            @Override
            public Class<? extends B> getBaseClass() {
                return type;
            }
        };
    }
}

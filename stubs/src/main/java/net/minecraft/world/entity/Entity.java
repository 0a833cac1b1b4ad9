// Stand-in for Minecraft's net.minecraft.world.entity.Entity: something with a type, a level and a position.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final EntityType<?> type;
    private Level level;
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean removed;
    public int tickCount;
    protected final RandomSource random = RandomSource.create();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    protected void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public RandomSource getRandom() {
        return random;
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    /** The horizontal direction the entity faces. */
    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public void moveTo(Vec3 position) {
        setPos(position.x, position.y, position.z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(x, y, z);
    }

    public double distanceToSqr(Vec3 other) {
        return position.distanceToSqr(other);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    /**
     * The game returns a custom name first when one is set; here it is always the type's name.
     */
    public Component getName() {
        return getType().getDescription();
    }

    public boolean isRemoved() {
        return removed;
    }

    /**
     * Only the flag is set here; the game's discard goes through remove with a reason, which also
     * tells the level.
     */
    public void discard() {
        removed = true;
    }

    public void tick() {
        tickCount++;
    }

    /** Saves the entity with its type id; false for an entity that is not saved (a player). */
    public boolean save(CompoundTag tag) {
        // This always saves here; the game's save returns false for a passenger, for a removed
        // entity whose reason is not saved, or for a type that is not serialized.
        tag.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(position.x));
        pos.add(DoubleTag.valueOf(position.y));
        pos.add(DoubleTag.valueOf(position.z));
        tag.put("Pos", pos);
        // The game stores yaw and pitch together as a two-float Rotation list, not as Yaw and
        // Pitch.
        tag.putFloat("Yaw", yRot);
        tag.putFloat("Pitch", xRot);
        tag.putUUID("UUID", uuid);
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        if (pos.size() == 3) {
            setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        }
        yRot = tag.getFloat("Yaw");
        xRot = tag.getFloat("Pitch");
        if (tag.hasUUID("UUID")) {
            uuid = tag.getUUID("UUID");
        }
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + BuiltInRegistries.ENTITY_TYPE.getKey(type) + " at " + blockPosition().toShortString() + "]";
    }
}

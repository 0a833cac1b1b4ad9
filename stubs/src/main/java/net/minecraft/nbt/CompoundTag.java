// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag (NBT map of named tags).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

/**
 * Typed getters give the type's default (0, "", an empty array, a new empty compound or list)
 * when the key is missing or holds another type; the number getters read any number type.
 */
public class CompoundTag implements Tag {
    /**
     * A LinkedHashMap keeps insertion order, so getAllKeys, write and getAsString list entries as
     * they were put; the game's CompoundTag uses a HashMap with no set order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public Tag put(String key, Tag tag) {
        // A null tag throws NullPointerException here; the game's put throws
        // IllegalArgumentException with this message.
        return tags.put(key, Objects.requireNonNull(tag, () -> "Invalid null NBT value with key " + key));
    }

    public void putByte(String key, byte value) {
        tags.put(key, ByteTag.valueOf(value));
    }

    public void putShort(String key, short value) {
        tags.put(key, ShortTag.valueOf(value));
    }

    public void putInt(String key, int value) {
        tags.put(key, IntTag.valueOf(value));
    }

    public void putLong(String key, long value) {
        tags.put(key, LongTag.valueOf(value));
    }

    public void putFloat(String key, float value) {
        tags.put(key, FloatTag.valueOf(value));
    }

    public void putDouble(String key, double value) {
        tags.put(key, DoubleTag.valueOf(value));
    }

    public void putString(String key, String value) {
        tags.put(key, StringTag.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        tags.put(key, ByteTag.valueOf(value));
    }

    public void putByteArray(String key, byte[] value) {
        tags.put(key, new ByteArrayTag(value));
    }

    public void putIntArray(String key, int[] value) {
        tags.put(key, new IntArrayTag(value));
    }

    // A UUID is stored as an int array of four: most significant bits first.
    public void putUUID(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof IntArrayTag array && array.size() == 4;
    }

    public UUID getUUID(String key) {
        if (!(tags.get(key) instanceof IntArrayTag array) || array.size() != 4) {
            throw new IllegalArgumentException("Expected a UUID (int array of 4) under '" + key + "', found " + tags.get(key));
        }
        int[] ints = array.getAsIntArray();
        return new UUID(((long) ints[0] << 32) | (ints[1] & 0xFFFFFFFFL), ((long) ints[2] << 32) | (ints[3] & 0xFFFFFFFFL));
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    // TAG_END (0) when the key is missing.
    public byte getTagType(String key) {
        Tag tag = tags.get(key);
        return tag == null ? TAG_END : tag.getId();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public boolean contains(String key, int type) {
        byte found = getTagType(key);
        if (found == type) {
            return true;
        }
        return type == TAG_ANY_NUMERIC && found >= TAG_BYTE && found <= TAG_DOUBLE;
    }

    public byte getByte(String key) {
        return tags.get(key) instanceof NumericTag tag ? tag.getAsByte() : 0;
    }

    public short getShort(String key) {
        return tags.get(key) instanceof NumericTag tag ? tag.getAsShort() : 0;
    }

    public int getInt(String key) {
        return tags.get(key) instanceof NumericTag tag ? tag.getAsInt() : 0;
    }

    public long getLong(String key) {
        return tags.get(key) instanceof NumericTag tag ? tag.getAsLong() : 0L;
    }

    public float getFloat(String key) {
        return tags.get(key) instanceof NumericTag tag ? tag.getAsFloat() : 0.0F;
    }

    public double getDouble(String key) {
        return tags.get(key) instanceof NumericTag tag ? tag.getAsDouble() : 0.0;
    }

    public boolean getBoolean(String key) {
        return getByte(key) != 0;
    }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag tag ? tag.getAsString() : "";
    }

    public byte[] getByteArray(String key) {
        return tags.get(key) instanceof ByteArrayTag tag ? tag.getAsByteArray() : new byte[0];
    }

    public int[] getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag tag ? tag.getAsIntArray() : new int[0];
    }

    public long[] getLongArray(String key) {
        return tags.get(key) instanceof LongArrayTag tag ? tag.getAsLongArray() : new long[0];
    }

    // The stored compound itself (changes show in this tag), or a new one not stored here.
    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    // The stored list when its elements are of elementType (or it is empty), else a new empty list.
    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementType)) {
            return list;
        }
        return new ListTag();
    }

    public void remove(String key) {
        tags.remove(key);
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    // Copies other's entries in; compounds present on both sides are merged key by key.
    public CompoundTag merge(CompoundTag other) {
        other.tags.forEach((key, tag) -> {
            if (tag instanceof CompoundTag otherCompound && tags.get(key) instanceof CompoundTag ownCompound) {
                ownCompound.merge(otherCompound);
            } else {
                tags.put(key, tag.copy());
            }
        });
        return this;
    }

    // Each entry as type id, name, payload; then an end tag.
    @Override
    public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            output.writeByte(entry.getValue().getId());
            output.writeUTF(entry.getKey());
            entry.getValue().write(output);
        }
        output.writeByte(TAG_END);
    }

    @Override
    public String getAsString() {
        StringJoiner joiner = new StringJoiner(",", "{", "}");
        tags.forEach((key, tag) -> joiner.add(
                (key.matches("[A-Za-z0-9._+-]+") ? key : StringTag.quoteAndEscape(key)) + ":" + tag));
        return joiner.toString();
    }

    @Override
    public String toString() {
        return getAsString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tag.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }
}

// Stand-in for Minecraft's net.minecraft.nbt.Tag (one NBT value, with the type ids of the binary format).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;
    // Matches any of the six number types in CompoundTag.contains(key, type).
    int TAG_ANY_NUMERIC = 99;
    int MAX_DEPTH = 512;

    byte getId();

    // Writes the payload only; the type id (and name) are written by the enclosing tag.
    void write(DataOutput output) throws IOException;

    Tag copy();

    // The text of a string tag, or the SNBT form of any other tag.
    String getAsString();
}

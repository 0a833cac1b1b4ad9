// Stand-in for Minecraft's net.minecraft.nbt.StringTag (NBT string value).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public final class StringTag implements Tag {
    private final String data;

    private StringTag(String data) {
        this.data = Objects.requireNonNull(data, "Null string not allowed");
    }

    public static StringTag valueOf(String data) {
        return new StringTag(data);
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    // Modified UTF-8 with a two-byte length, as DataOutput.writeUTF writes it.
    @Override
    public void write(DataOutput output) throws IOException {
        output.writeUTF(data);
    }

    @Override
    public StringTag copy() {
        return this;
    }

    @Override
    public String getAsString() {
        return data;
    }

    @Override
    public String toString() {
        return quoteAndEscape(data);
    }

    // SNBT form: in double quotes, with backslashes and double quotes escaped.
    public static String quoteAndEscape(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StringTag tag && tag.data.equals(data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }
}

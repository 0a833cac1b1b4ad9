// Stand-in for Minecraft's net.minecraft.nbt.NbtIo (reads and writes the NBT binary format, plain or gzip).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A file holds one named root tag: the type byte (a compound), the name (empty) in modified UTF-8,
 * then the payload. Compressed files are that, gzipped. The stream forms close the stream.
 */
public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            return readCompressed(input, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(input)))) {
            return read(data, accounter);
        }
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream output = Files.newOutputStream(path)) {
            writeCompressed(tag, output);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(output)))) {
            write(tag, data);
        }
    }

    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        if (type != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a named compound tag");
        }
        input.readUTF();
        return (CompoundTag) readPayload(type, input, accounter);
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        output.writeUTF("");
        tag.write(output);
    }

    private static Tag readPayload(byte type, DataInput input, NbtAccounter accounter) throws IOException {
        switch (type) {
            case Tag.TAG_END:
                return EndTag.INSTANCE;
            case Tag.TAG_BYTE:
                return ByteTag.valueOf(input.readByte());
            case Tag.TAG_SHORT:
                return ShortTag.valueOf(input.readShort());
            case Tag.TAG_INT:
                return IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG:
                return LongTag.valueOf(input.readLong());
            case Tag.TAG_FLOAT:
                return FloatTag.valueOf(input.readFloat());
            case Tag.TAG_DOUBLE:
                return DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_STRING:
                return StringTag.valueOf(input.readUTF());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] bytes = new byte[length(input)];
                input.readFully(bytes);
                return new ByteArrayTag(bytes);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] ints = new int[length(input)];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = input.readInt();
                }
                return new IntArrayTag(ints);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] longs = new long[length(input)];
                for (int i = 0; i < longs.length; i++) {
                    longs[i] = input.readLong();
                }
                return new LongArrayTag(longs);
            }
            case Tag.TAG_LIST: {
                accounter.pushDepth();
                byte elementType = input.readByte();
                int size = length(input);
                if (elementType == Tag.TAG_END && size > 0) {
                    throw new IOException("Missing type on ListTag");
                }
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) {
                    list.add(readPayload(elementType, input, accounter));
                }
                accounter.popDepth();
                return list;
            }
            case Tag.TAG_COMPOUND: {
                accounter.pushDepth();
                CompoundTag compound = new CompoundTag();
                byte entryType;
                while ((entryType = input.readByte()) != Tag.TAG_END) {
                    String key = input.readUTF();
                    compound.put(key, readPayload(entryType, input, accounter));
                }
                accounter.popDepth();
                return compound;
            }
            default:
                throw new IOException("Invalid tag id: " + type);
        }
    }

    private static int length(DataInput input) throws IOException {
        int length = input.readInt();
        if (length < 0) {
            throw new IOException("Negative length in NBT: " + length);
        }
        return length;
    }
}

// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf (the game's wire formats on a netty ByteBuf).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Reads and writes through a netty buffer it wraps.
 * Strings are a VarInt byte count then UTF-8; a string longer than the limit (in characters, or
 * three bytes per character once encoded) is refused when written and when read.
 */
public class FriendlyByteBuf {
    private static final int DEFAULT_MAX_STRING_LENGTH = 32767;

    /**
     * The game's class extends ByteBuf and forwards to this buffer. This one only wraps it, so it
     * cannot be passed where a ByteBuf is expected, and it offers just the methods below.
     */
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    // Seven bits a byte, low bits first; the high bit says another byte follows. At most 5 bytes.
    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new DecoderException("VarInt too big");
    }

    // As writeVarInt, for longs: at most 10 bytes.
    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    public long readVarLong() {
        long value = 0;
        for (int shift = 0; shift < 70; shift += 7) {
            byte b = readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new DecoderException("VarLong too big");
    }

    public FriendlyByteBuf writeUtf(String text) {
        return writeUtf(text, DEFAULT_MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        if (text.length() > maxLength) {
            throw new EncoderException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new EncoderException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public String readUtf() {
        return readUtf(DEFAULT_MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        int byteCount = readVarInt();
        if (byteCount > maxLength * 3) {
            throw new DecoderException("The received encoded string buffer length is longer than maximum allowed ("
                    + byteCount + " > " + maxLength * 3 + ")");
        }
        if (byteCount < 0) {
            throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        }
        if (byteCount > readableBytes()) {
            throw new DecoderException("Not enough bytes in buffer, expected " + byteCount + ", but got " + readableBytes());
        }
        byte[] bytes = new byte[byteCount];
        readBytes(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.length() > maxLength) {
            throw new DecoderException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    public FriendlyByteBuf writeUUID(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        writeLong(pos.asLong());
        return this;
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(readLong());
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) {
        return writeUtf(id.toString());
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf());
    }

    // The constant's ordinal, so both sides must list the constants in the same order.
    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> enumClass) {
        return enumClass.getEnumConstants()[readVarInt()];
    }

    // The plain reads and writes the game's formats and its payloads use, on the wrapped buffer.

    public FriendlyByteBuf writeByte(int value) {
        source.writeByte(value);
        return this;
    }

    public byte readByte() {
        return source.readByte();
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeInt(int value) {
        source.writeInt(value);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public FriendlyByteBuf writeLong(long value) {
        source.writeLong(value);
        return this;
    }

    public long readLong() {
        return source.readLong();
    }

    public FriendlyByteBuf writeBytes(byte[] bytes) {
        source.writeBytes(bytes);
        return this;
    }

    public FriendlyByteBuf readBytes(byte[] bytes) {
        source.readBytes(bytes);
        return this;
    }

    public int readableBytes() {
        return source.readableBytes();
    }
}

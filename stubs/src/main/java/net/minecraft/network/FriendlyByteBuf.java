// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf (a netty ByteBuf with the game's wire formats).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import io.netty.util.ByteProcessor;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Wraps another buffer and shares its contents and indices: every ByteBuf method is passed to it.
 * Strings are a VarInt byte count then UTF-8; a string longer than the limit (in characters, or
 * three bytes per character once encoded) is refused when written and when read.
 */
public class FriendlyByteBuf extends ByteBuf {
    private static final int DEFAULT_MAX_STRING_LENGTH = 32767;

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
        String text = toString(readerIndex(), byteCount, StandardCharsets.UTF_8);
        skipBytes(byteCount);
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

    // Everything below passes straight to the wrapped buffer.

    @Override
    public ByteBufAllocator alloc() {
        return source.alloc();
    }

    @Override
    public int arrayOffset() {
        return source.arrayOffset();
    }

    @Override
    public byte[] array() {
        return source.array();
    }

    @Override
    public ByteBuf asReadOnly() {
        return source.asReadOnly();
    }

    @Override
    public int bytesBefore(byte b0) {
        return source.bytesBefore(b0);
    }

    @Override
    public int bytesBefore(int i0, byte b0) {
        return source.bytesBefore(i0, b0);
    }

    @Override
    public int bytesBefore(int i0, int i1, byte b0) {
        return source.bytesBefore(i0, i1, b0);
    }

    @Override
    public int capacity() {
        return source.capacity();
    }

    @Override
    public FriendlyByteBuf capacity(int i0) {
        source.capacity(i0);
        return this;
    }

    @Override
    public FriendlyByteBuf clear() {
        source.clear();
        return this;
    }

    @Override
    public int compareTo(ByteBuf buf) {
        return source.compareTo(buf);
    }

    @Override
    public ByteBuf copy() {
        return source.copy();
    }

    @Override
    public ByteBuf copy(int i0, int i1) {
        return source.copy(i0, i1);
    }

    @Override
    public FriendlyByteBuf discardReadBytes() {
        source.discardReadBytes();
        return this;
    }

    @Override
    public FriendlyByteBuf discardSomeReadBytes() {
        source.discardSomeReadBytes();
        return this;
    }

    @Override
    public ByteBuf duplicate() {
        return source.duplicate();
    }

    @Override
    public int ensureWritable(int i0, boolean b0) {
        return source.ensureWritable(i0, b0);
    }

    @Override
    public FriendlyByteBuf ensureWritable(int i0) {
        source.ensureWritable(i0);
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return source.equals(other);
    }

    @Override
    public int forEachByteDesc(int i0, int i1, ByteProcessor byteProcessor) {
        return source.forEachByteDesc(i0, i1, byteProcessor);
    }

    @Override
    public int forEachByteDesc(ByteProcessor byteProcessor) {
        return source.forEachByteDesc(byteProcessor);
    }

    @Override
    public int forEachByte(int i0, int i1, ByteProcessor byteProcessor) {
        return source.forEachByte(i0, i1, byteProcessor);
    }

    @Override
    public int forEachByte(ByteProcessor byteProcessor) {
        return source.forEachByte(byteProcessor);
    }

    @Override
    public boolean getBoolean(int i0) {
        return source.getBoolean(i0);
    }

    @Override
    public byte getByte(int i0) {
        return source.getByte(i0);
    }

    @Override
    public ByteBuf getBytes(int i0, byte[] bytes, int i1, int i2) {
        return source.getBytes(i0, bytes, i1, i2);
    }

    @Override
    public ByteBuf getBytes(int i0, byte[] bytes) {
        return source.getBytes(i0, bytes);
    }

    @Override
    public ByteBuf getBytes(int i0, ByteBuf buf, int i1, int i2) {
        return source.getBytes(i0, buf, i1, i2);
    }

    @Override
    public ByteBuf getBytes(int i0, ByteBuf buf, int i1) {
        return source.getBytes(i0, buf, i1);
    }

    @Override
    public ByteBuf getBytes(int i0, ByteBuf buf) {
        return source.getBytes(i0, buf);
    }

    @Override
    public ByteBuf getBytes(int i0, OutputStream outputStream, int i1) throws IOException {
        return source.getBytes(i0, outputStream, i1);
    }

    @Override
    public ByteBuf getBytes(int i0, ByteBuffer byteBuffer) {
        return source.getBytes(i0, byteBuffer);
    }

    @Override
    public int getBytes(int i0, FileChannel fileChannel, long l0, int i1) throws IOException {
        return source.getBytes(i0, fileChannel, l0, i1);
    }

    @Override
    public int getBytes(int i0, GatheringByteChannel gatheringByteChannel, int i1) throws IOException {
        return source.getBytes(i0, gatheringByteChannel, i1);
    }

    @Override
    public CharSequence getCharSequence(int i0, int i1, Charset charset) {
        return source.getCharSequence(i0, i1, charset);
    }

    @Override
    public char getChar(int i0) {
        return source.getChar(i0);
    }

    @Override
    public double getDouble(int i0) {
        return source.getDouble(i0);
    }

    @Override
    public float getFloat(int i0) {
        return source.getFloat(i0);
    }

    @Override
    public int getIntLE(int i0) {
        return source.getIntLE(i0);
    }

    @Override
    public int getInt(int i0) {
        return source.getInt(i0);
    }

    @Override
    public long getLongLE(int i0) {
        return source.getLongLE(i0);
    }

    @Override
    public long getLong(int i0) {
        return source.getLong(i0);
    }

    @Override
    public int getMediumLE(int i0) {
        return source.getMediumLE(i0);
    }

    @Override
    public int getMedium(int i0) {
        return source.getMedium(i0);
    }

    @Override
    public short getShortLE(int i0) {
        return source.getShortLE(i0);
    }

    @Override
    public short getShort(int i0) {
        return source.getShort(i0);
    }

    @Override
    public short getUnsignedByte(int i0) {
        return source.getUnsignedByte(i0);
    }

    @Override
    public long getUnsignedIntLE(int i0) {
        return source.getUnsignedIntLE(i0);
    }

    @Override
    public long getUnsignedInt(int i0) {
        return source.getUnsignedInt(i0);
    }

    @Override
    public int getUnsignedMediumLE(int i0) {
        return source.getUnsignedMediumLE(i0);
    }

    @Override
    public int getUnsignedMedium(int i0) {
        return source.getUnsignedMedium(i0);
    }

    @Override
    public int getUnsignedShortLE(int i0) {
        return source.getUnsignedShortLE(i0);
    }

    @Override
    public int getUnsignedShort(int i0) {
        return source.getUnsignedShort(i0);
    }

    @Override
    public boolean hasArray() {
        return source.hasArray();
    }

    @Override
    public boolean hasMemoryAddress() {
        return source.hasMemoryAddress();
    }

    @Override
    public int hashCode() {
        return source.hashCode();
    }

    @Override
    public int indexOf(int i0, int i1, byte b0) {
        return source.indexOf(i0, i1, b0);
    }

    @Override
    public ByteBuffer internalNioBuffer(int i0, int i1) {
        return source.internalNioBuffer(i0, i1);
    }

    @Override
    public boolean isDirect() {
        return source.isDirect();
    }

    @Override
    public boolean isReadOnly() {
        return source.isReadOnly();
    }

    @Override
    public boolean isReadable() {
        return source.isReadable();
    }

    @Override
    public boolean isReadable(int i0) {
        return source.isReadable(i0);
    }

    @Override
    public boolean isWritable() {
        return source.isWritable();
    }

    @Override
    public boolean isWritable(int i0) {
        return source.isWritable(i0);
    }

    @Override
    public FriendlyByteBuf markReaderIndex() {
        source.markReaderIndex();
        return this;
    }

    @Override
    public FriendlyByteBuf markWriterIndex() {
        source.markWriterIndex();
        return this;
    }

    @Override
    public int maxCapacity() {
        return source.maxCapacity();
    }

    @Override
    public int maxWritableBytes() {
        return source.maxWritableBytes();
    }

    @Override
    public long memoryAddress() {
        return source.memoryAddress();
    }

    @Override
    public int nioBufferCount() {
        return source.nioBufferCount();
    }

    @Override
    public ByteBuffer nioBuffer() {
        return source.nioBuffer();
    }

    @Override
    public ByteBuffer nioBuffer(int i0, int i1) {
        return source.nioBuffer(i0, i1);
    }

    @Override
    public ByteBuffer[] nioBuffers() {
        return source.nioBuffers();
    }

    @Override
    public ByteBuffer[] nioBuffers(int i0, int i1) {
        return source.nioBuffers(i0, i1);
    }

    @Override
    public ByteOrder order() {
        return source.order();
    }

    @Override
    public ByteBuf order(ByteOrder byteOrder) {
        return source.order(byteOrder);
    }

    @Override
    public boolean readBoolean() {
        return source.readBoolean();
    }

    @Override
    public byte readByte() {
        return source.readByte();
    }

    @Override
    public FriendlyByteBuf readBytes(byte[] bytes, int i0, int i1) {
        source.readBytes(bytes, i0, i1);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(byte[] bytes) {
        source.readBytes(bytes);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(ByteBuf buf, int i0, int i1) {
        source.readBytes(buf, i0, i1);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(ByteBuf buf, int i0) {
        source.readBytes(buf, i0);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(ByteBuf buf) {
        source.readBytes(buf);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(OutputStream outputStream, int i0) throws IOException {
        source.readBytes(outputStream, i0);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(ByteBuffer byteBuffer) {
        source.readBytes(byteBuffer);
        return this;
    }

    @Override
    public int readBytes(FileChannel fileChannel, long l0, int i0) throws IOException {
        return source.readBytes(fileChannel, l0, i0);
    }

    @Override
    public ByteBuf readBytes(int i0) {
        return source.readBytes(i0);
    }

    @Override
    public int readBytes(GatheringByteChannel gatheringByteChannel, int i0) throws IOException {
        return source.readBytes(gatheringByteChannel, i0);
    }

    @Override
    public CharSequence readCharSequence(int i0, Charset charset) {
        return source.readCharSequence(i0, charset);
    }

    @Override
    public char readChar() {
        return source.readChar();
    }

    @Override
    public double readDouble() {
        return source.readDouble();
    }

    @Override
    public float readFloat() {
        return source.readFloat();
    }

    @Override
    public int readIntLE() {
        return source.readIntLE();
    }

    @Override
    public int readInt() {
        return source.readInt();
    }

    @Override
    public long readLongLE() {
        return source.readLongLE();
    }

    @Override
    public long readLong() {
        return source.readLong();
    }

    @Override
    public int readMediumLE() {
        return source.readMediumLE();
    }

    @Override
    public int readMedium() {
        return source.readMedium();
    }

    @Override
    public ByteBuf readRetainedSlice(int i0) {
        return source.readRetainedSlice(i0);
    }

    @Override
    public short readShortLE() {
        return source.readShortLE();
    }

    @Override
    public short readShort() {
        return source.readShort();
    }

    @Override
    public ByteBuf readSlice(int i0) {
        return source.readSlice(i0);
    }

    @Override
    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    @Override
    public long readUnsignedIntLE() {
        return source.readUnsignedIntLE();
    }

    @Override
    public long readUnsignedInt() {
        return source.readUnsignedInt();
    }

    @Override
    public int readUnsignedMediumLE() {
        return source.readUnsignedMediumLE();
    }

    @Override
    public int readUnsignedMedium() {
        return source.readUnsignedMedium();
    }

    @Override
    public int readUnsignedShortLE() {
        return source.readUnsignedShortLE();
    }

    @Override
    public int readUnsignedShort() {
        return source.readUnsignedShort();
    }

    @Override
    public int readableBytes() {
        return source.readableBytes();
    }

    @Override
    public int readerIndex() {
        return source.readerIndex();
    }

    @Override
    public FriendlyByteBuf readerIndex(int i0) {
        source.readerIndex(i0);
        return this;
    }

    @Override
    public int refCnt() {
        return source.refCnt();
    }

    @Override
    public boolean release() {
        return source.release();
    }

    @Override
    public boolean release(int i0) {
        return source.release(i0);
    }

    @Override
    public FriendlyByteBuf resetReaderIndex() {
        source.resetReaderIndex();
        return this;
    }

    @Override
    public FriendlyByteBuf resetWriterIndex() {
        source.resetWriterIndex();
        return this;
    }

    @Override
    public FriendlyByteBuf retain() {
        source.retain();
        return this;
    }

    @Override
    public FriendlyByteBuf retain(int i0) {
        source.retain(i0);
        return this;
    }

    @Override
    public ByteBuf retainedDuplicate() {
        return source.retainedDuplicate();
    }

    @Override
    public ByteBuf retainedSlice() {
        return source.retainedSlice();
    }

    @Override
    public ByteBuf retainedSlice(int i0, int i1) {
        return source.retainedSlice(i0, i1);
    }

    @Override
    public FriendlyByteBuf setBoolean(int i0, boolean b0) {
        source.setBoolean(i0, b0);
        return this;
    }

    @Override
    public FriendlyByteBuf setByte(int i0, int i1) {
        source.setByte(i0, i1);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int i0, byte[] bytes, int i1, int i2) {
        source.setBytes(i0, bytes, i1, i2);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int i0, byte[] bytes) {
        source.setBytes(i0, bytes);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int i0, ByteBuf buf, int i1, int i2) {
        source.setBytes(i0, buf, i1, i2);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int i0, ByteBuf buf, int i1) {
        source.setBytes(i0, buf, i1);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int i0, ByteBuf buf) {
        source.setBytes(i0, buf);
        return this;
    }

    @Override
    public int setBytes(int i0, InputStream inputStream, int i1) throws IOException {
        return source.setBytes(i0, inputStream, i1);
    }

    @Override
    public FriendlyByteBuf setBytes(int i0, ByteBuffer byteBuffer) {
        source.setBytes(i0, byteBuffer);
        return this;
    }

    @Override
    public int setBytes(int i0, FileChannel fileChannel, long l0, int i1) throws IOException {
        return source.setBytes(i0, fileChannel, l0, i1);
    }

    @Override
    public int setBytes(int i0, ScatteringByteChannel scatteringByteChannel, int i1) throws IOException {
        return source.setBytes(i0, scatteringByteChannel, i1);
    }

    @Override
    public int setCharSequence(int i0, CharSequence charSequence, Charset charset) {
        return source.setCharSequence(i0, charSequence, charset);
    }

    @Override
    public FriendlyByteBuf setChar(int i0, int i1) {
        source.setChar(i0, i1);
        return this;
    }

    @Override
    public FriendlyByteBuf setDouble(int i0, double d0) {
        source.setDouble(i0, d0);
        return this;
    }

    @Override
    public FriendlyByteBuf setFloat(int i0, float f0) {
        source.setFloat(i0, f0);
        return this;
    }

    @Override
    public FriendlyByteBuf setIndex(int i0, int i1) {
        source.setIndex(i0, i1);
        return this;
    }

    @Override
    public FriendlyByteBuf setIntLE(int i0, int i1) {
        source.setIntLE(i0, i1);
        return this;
    }

    @Override
    public FriendlyByteBuf setInt(int i0, int i1) {
        source.setInt(i0, i1);
        return this;
    }

    @Override
    public FriendlyByteBuf setLongLE(int i0, long l0) {
        source.setLongLE(i0, l0);
        return this;
    }

    @Override
    public FriendlyByteBuf setLong(int i0, long l0) {
        source.setLong(i0, l0);
        return this;
    }

    @Override
    public FriendlyByteBuf setMediumLE(int i0, int i1) {
        source.setMediumLE(i0, i1);
        return this;
    }

    @Override
    public FriendlyByteBuf setMedium(int i0, int i1) {
        source.setMedium(i0, i1);
        return this;
    }

    @Override
    public FriendlyByteBuf setShortLE(int i0, int i1) {
        source.setShortLE(i0, i1);
        return this;
    }

    @Override
    public FriendlyByteBuf setShort(int i0, int i1) {
        source.setShort(i0, i1);
        return this;
    }

    @Override
    public FriendlyByteBuf setZero(int i0, int i1) {
        source.setZero(i0, i1);
        return this;
    }

    @Override
    public FriendlyByteBuf skipBytes(int i0) {
        source.skipBytes(i0);
        return this;
    }

    @Override
    public ByteBuf slice() {
        return source.slice();
    }

    @Override
    public ByteBuf slice(int i0, int i1) {
        return source.slice(i0, i1);
    }

    @Override
    public String toString() {
        return source.toString();
    }

    @Override
    public String toString(Charset charset) {
        return source.toString(charset);
    }

    @Override
    public String toString(int i0, int i1, Charset charset) {
        return source.toString(i0, i1, charset);
    }

    @Override
    public FriendlyByteBuf touch() {
        source.touch();
        return this;
    }

    @Override
    public FriendlyByteBuf touch(Object hint) {
        source.touch(hint);
        return this;
    }

    @Override
    public ByteBuf unwrap() {
        return source.unwrap();
    }

    @Override
    public int writableBytes() {
        return source.writableBytes();
    }

    @Override
    public FriendlyByteBuf writeBoolean(boolean b0) {
        source.writeBoolean(b0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeByte(int i0) {
        source.writeByte(i0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(byte[] bytes, int i0, int i1) {
        source.writeBytes(bytes, i0, i1);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(byte[] bytes) {
        source.writeBytes(bytes);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(ByteBuf buf, int i0, int i1) {
        source.writeBytes(buf, i0, i1);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(ByteBuf buf, int i0) {
        source.writeBytes(buf, i0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(ByteBuf buf) {
        source.writeBytes(buf);
        return this;
    }

    @Override
    public int writeBytes(InputStream inputStream, int i0) throws IOException {
        return source.writeBytes(inputStream, i0);
    }

    @Override
    public FriendlyByteBuf writeBytes(ByteBuffer byteBuffer) {
        source.writeBytes(byteBuffer);
        return this;
    }

    @Override
    public int writeBytes(FileChannel fileChannel, long l0, int i0) throws IOException {
        return source.writeBytes(fileChannel, l0, i0);
    }

    @Override
    public int writeBytes(ScatteringByteChannel scatteringByteChannel, int i0) throws IOException {
        return source.writeBytes(scatteringByteChannel, i0);
    }

    @Override
    public int writeCharSequence(CharSequence charSequence, Charset charset) {
        return source.writeCharSequence(charSequence, charset);
    }

    @Override
    public FriendlyByteBuf writeChar(int i0) {
        source.writeChar(i0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeDouble(double d0) {
        source.writeDouble(d0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeFloat(float f0) {
        source.writeFloat(f0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeIntLE(int i0) {
        source.writeIntLE(i0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeInt(int i0) {
        source.writeInt(i0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeLongLE(long l0) {
        source.writeLongLE(l0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeLong(long l0) {
        source.writeLong(l0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeMediumLE(int i0) {
        source.writeMediumLE(i0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeMedium(int i0) {
        source.writeMedium(i0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeShortLE(int i0) {
        source.writeShortLE(i0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeShort(int i0) {
        source.writeShort(i0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeZero(int i0) {
        source.writeZero(i0);
        return this;
    }

    @Override
    public int writerIndex() {
        return source.writerIndex();
    }

    @Override
    public FriendlyByteBuf writerIndex(int i0) {
        source.writerIndex(i0);
        return this;
    }
}

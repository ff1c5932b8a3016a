package com.elvalio.itelmobiledialer.media;

/**
 * A received media packet: its bytes, the sequence number, and where its payload lies (base
 * offset plus start offset, up to the end offset).
 */
public final class RtpPacket {
    private final byte[] data;
    private int startOffset;
    private int endOffset;
    private int baseOffset;
    private int length;
    private int sequence;

    /**
     * size fixes the buffer for the packet's whole life; it never grows.
     */
    public RtpPacket(int size) {
        data = new byte[size];
    }

    public byte[] getData() {
        return data;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }

    public int getBaseOffset() {
        return baseOffset;
    }

    public void setBaseOffset(int baseOffset) {
        this.baseOffset = baseOffset;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getSequence() {
        return sequence;
    }

    /**
     * PriorityPacketQueue masks this to 16 bits for its seen set but orders by the full int.
     */
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}

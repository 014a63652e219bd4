/*
 * Accessors for an 84-byte state region, either standalone or laid over a shared buffer at a
 * caller-given offset (76 in Frame and Packet, ending at 159 just before the block at 160). Whole
 * bytes, single bits of bytes 0 and 8, big-endian shorts, a two-byte pair at 26 and a 13-byte
 * zero-terminated field at 34 are read and written in place. Changes are therefore immediately
 * visible in the owning frame or packet.
 */
package app.landenor.AirSystem;

public class StateBlock {

    public byte data[] = new byte[84];
    private int offset = 0;

    /**
     * Uses its own 84-byte array with offset 0, covering indexes 0 to 83.
     */
    public StateBlock() {
    }

    /**
     * Shares the caller's array by reference; offset + 83 must be a valid index for setShort82 to
     * work.
     */
    public StateBlock(byte[] _data, int _offset) {
        data = _data;
        offset = _offset;
    }

    public void setByte80(byte _data) {
        data[offset + 80] = (byte) _data;
    }

    public byte getByte1() {
        return (byte) data[offset + 1];
    }

    public void setByte1(byte _data) {
        data[offset + 1] = (byte) _data;
    }

    /**
     * Shifts before masking, so the sign extension of a negative byte cannot leak in: 0x84 gives
     * (-124 >> 2) & 1 = 1.
     */
    public byte getFlag8Bit2() {
        return (byte) ((data[offset + 8] >> 2) & 1);
    }

    /**
     * Clears bit 2, then ORs in _data shifted left by 2, so _data must be 0 or 1: with 3, bit 3 is
     * set as well, and with -1 bits 2 to 7 all become 1.
     */
    public void setFlag8Bit2(byte _data) {
        data[offset + 8] = (byte) ((data[offset + 8] & (~4)) | (_data << 2));
    }

    public byte getFlag8Bit0() {
        return (byte) ((data[offset + 8] >> 0) & 1);
    }

    public void setFlag8Bit0(byte _data) {
        data[offset + 8] = (byte) ((data[offset + 8] & (~1)) | (_data << 0));
    }

    public byte getFlag8Bit3() {
        return (byte) ((data[offset + 8] >> 3) & 1);
    }

    /**
     * Bit 3 through mask ~8; the same 0-or-1 rule applies.
     */
    public void setFlag8Bit3(byte _data) {
        data[offset + 8] = (byte) ((data[offset + 8] & (~8)) | (_data << 3));
    }

    public byte getFlag8Bit1() {
        return (byte) ((data[offset + 8] >> 1) & 1);
    }

    public void setFlag8Bit1(byte _data) {
        data[offset + 8] = (byte) ((data[offset + 8] & (~2)) | (_data << 1));
    }

    public byte getByte8() {
        return (byte) data[offset + 8];
    }

    /**
     * Overwrites all four flag bits at once along with the rest of byte 8.
     */
    public void setByte8(byte _data) {
        data[offset + 8] = (byte) _data;
    }

    /**
     * setByte9a, setByte9b and setByte9c all write offset+9, so whichever runs last decides the
     * stored value.
     */
    public void setByte9a(byte _data) {
        data[offset + 9] = (byte) _data;
    }

    public void setByte9b(byte _data) {
        data[offset + 9] = (byte) _data;
    }

    public void setByte9c(byte _data) {
        data[offset + 9] = (byte) _data;
    }

    public byte getByte16() {
        return (byte) data[offset + 16];
    }

    public void setByte16(byte _data) {
        data[offset + 16] = (byte) _data;
    }

    public void setByte17(byte _data) {
        data[offset + 17] = (byte) _data;
    }

    public byte getFlag0Bit0() {
        return (byte) ((data[offset + 0] >> 0) & 1);
    }

    /**
     * Touches bit 0 of byte 0 only; the other seven bits are kept.
     */
    public void setFlag0Bit0(byte _data) {
        data[offset + 0] = (byte) ((data[offset + 0] & (~1)) | (_data << 0));
    }

    public void setByte76(byte _data) {
        data[offset + 76] = (byte) _data;
    }

    /**
     * Copies the first two entries of _data to offset+26 and offset+27 in order; a shorter array
     * throws.
     */
    public void setBytes26(byte _data[]) {
        data[offset + 26] = _data[0];
        data[offset + 27] = _data[1];
    }

    public byte getByte5() {
        return (byte) data[offset + 5];
    }

    public void setByte5(byte _data) {
        data[offset + 5] = (byte) _data;
    }

    public byte getByte3() {
        return (byte) data[offset + 3];
    }

    public void setByte12(byte _data) {
        data[offset + 12] = (byte) _data;
    }

    public void setByte3(byte _data) {
        data[offset + 3] = (byte) _data;
    }

    public void setShort20(short _data) {
        data[offset + 20] = (byte) (_data >> 8);
        data[offset + 21] = (byte) (_data);
    }

    /**
     * Big-endian read: each byte is masked with 255 before combining, so bytes 0xFF,0x80 give
     * 0xFF80, which the cast turns into -128.
     */
    public short getShort28() {
        return (short) ((((int) data[offset + 28] & 255) << 8) | (((int) data[offset + 29]) & 255));
    }

    /**
     * Copies this.data.length bytes from index 0 of the source, not from offset; a shorter source
     * array throws ArrayIndexOutOfBoundsException.
     */
    public void copyFrom(StateBlock _data) {
        for(int i = 0; i < this.data.length; i++) {
            this.data[i] = _data.data[i];
        }
    }

    public void setShort28(short _data) {
        data[offset + 28] = (byte) (_data >> 8);
        data[offset + 29] = (byte) (_data);
    }

    // 13 bytes followed by a terminating zero
    public void setBytes34(byte _data[]) {
        // _data needs at least 13 entries; any beyond index 12 are ignored, and offset+47 is
        // always overwritten with zero.
        for (int i = 0; i < 13; i++) {
            data[offset + 34 + i] = _data[i];
        }
        data[offset + 34 + 13] = (byte) 0x00;
    }

    public byte getByte4() {
        return (byte) data[offset + 4];
    }

    /**
     * Returns a fresh 14-byte array: the 13 stored bytes plus a zero in out[13], written
     * regardless of what offset+47 holds.
     */
    public byte[] getBytes34() {
        byte out[] = new byte[14];
        int i;
        for (i = 0; i < 13; i++) {
            out[i] =  data[offset + 34 + i];
        }
        out[i] = 0x00;

        return out;
    }

    public void setByte4(byte _data) {
        data[offset + 4] = (byte) _data;
    }

    /**
     * Last field of the region: offset+82 gets the high byte and offset+83, the block's final
     * index, the low byte.
     */
    public void setShort82(short _data) {
        data[offset + 82] = (byte) (_data >> 8);
        data[offset + 83] = (byte) (_data);
    }

    public byte getByte2() {
        return (byte) data[offset + 2];
    }

    public void setByte2(byte _data) {
        data[offset + 2] = (byte) _data;
    }

    public short getShort18() {
        return (short) ((((int) data[offset + 18] & 255) << 8) | (((int) data[offset + 19]) & 255));
    }

    public void setShort18(short _data) {
        data[offset + 18] = (byte) (_data >> 8);
        data[offset + 19] = (byte) (_data);
    }

    public short getShort32() {
        return (short) ((((int) data[offset + 32] & 255) << 8) | (((int) data[offset + 33]) & 255));
    }

    public byte getByte25() {
        return (byte) data[offset + 25];
    }

    public void setShort32(short _data) {
        data[offset + 32] = (byte) (_data >> 8);
        data[offset + 33] = (byte) (_data);
    }

    public void setByte25(byte _data) {
        data[offset + 25] = (byte) _data;
    }

    public short getShort30() {
        return (short) ((((int) data[offset + 30] & 255) << 8) | (((int) data[offset + 31]) & 255));
    }

    public void setByte14(byte _data) {
        data[offset + 14] = (byte) _data;
    }

    public void setShort30(short _data) {
        data[offset + 30] = (byte) (_data >> 8);
        data[offset + 31] = (byte) (_data);
    }

    public byte getByte6() {
        return (byte) data[offset + 6];
    }

    public void setByte79(byte _data) {
        data[offset + 79] = (byte) _data;
    }

    public void setByte6(byte _data) {
        data[offset + 6] = (byte) _data;
    }

    public void setByte81(byte _data) {
        data[offset + 81] = (byte) _data;
    }

    public byte getByte77() {
        return (byte) data[offset + 77];
    }

    public void setByte77(byte _data) {
        data[offset + 77] = (byte) _data;
    }

    public void setByte78(byte _data) {
        data[offset + 78] = (byte) _data;
    }

    public void setByte24(byte _data) {
        data[offset + 24] = (byte) _data;
    }

    public short getShort22() {
        return (short) ((((int) data[offset + 22] & 255) << 8) | (((int) data[offset + 23]) & 255));
    }

    public void setShort22(short _data) {
        data[offset + 22] = (byte) (_data >> 8);
        data[offset + 23] = (byte) (_data);
    }

    public byte getByte7() {
        return (byte) data[offset + 7];
    }

    public void setByte7(byte _data) {
        data[offset + 7] = (byte) _data;
    }

    public void setByte13(byte _data) {
        data[offset + 13] = (byte) _data;
    }

    public byte getByte15() {
        return (byte) data[offset + 15];
    }

    public void setByte15(byte _data) {
        data[offset + 15] = (byte) _data;
    }

    public byte getByte80() {
        return (byte) data[offset + 80];
    }

}

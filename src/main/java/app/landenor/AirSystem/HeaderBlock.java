/*
 * Reads and writes single bytes of a 64-byte header region. It works either in its own array or,
 * through the two-argument constructor, in a caller's array starting at a given offset, and every
 * accessor index is relative to that offset. Frame and Packet construct it over their shared
 * buffers at offset 12, so each setter here writes directly into the frame or packet bytes.
 * Multi-byte values are stored high byte first.
 */
package app.landenor.AirSystem;

public class HeaderBlock {

    public byte data[] = new byte[64];
    private int offset = 0;

    /**
     * Standalone form: uses its own 64-byte array with offset 0.
     */
    public HeaderBlock() {
    }

    /**
     * Keeps the caller's array reference rather than a copy, so later changes on either side are
     * seen by both; offset plus the highest index used, 23, must lie inside that array.
     */
    public HeaderBlock(byte[] _data, int _offset) {
        data = _data;
        offset = _offset;
    }

    public byte getByte9() {
        return (byte) data[offset + 9];
    }

    public void setByte9(byte _data) {
        data[offset + 9] = (byte) _data;
    }

    public byte getByte10() {
        return (byte) data[offset + 10];
    }

    public void setByte10(byte _data) {
        data[offset + 10] = (byte) _data;
    }

    public byte getByte11() {
        return (byte) data[offset + 11];
    }

    public void setByte11(byte _data) {
        data[offset + 11] = (byte) _data;
    }

    /**
     * Big-endian: setShort22((short)0x1234) puts 0x12 at offset+22 and 0x34 at offset+23; the cast
     * to byte keeps only the low eight bits of each shift.
     */
    public void setShort22(short _data) {
        data[offset + 22] = (byte) (_data >> 8);
        data[offset + 23] = (byte) (_data);
    }

    public byte getByte1() {
        return (byte) data[offset + 1];
    }

    public void setByte1(byte _data) {
        data[offset + 1] = (byte) _data;
    }

    public byte getByte2() {
        return (byte) data[offset + 2];
    }

    public void setByte2(byte _data) {
        data[offset + 2] = (byte) _data;
    }

    public byte getByte15() {
        return (byte) data[offset + 15];
    }

    public void setByte15(byte _data) {
        data[offset + 15] = (byte) _data;
    }

    /**
     * Copies index by index from 0 for the length of this block's array, ignoring offset; the
     * source array must be at least that long or an ArrayIndexOutOfBoundsException is thrown.
     */
    public void copyFrom(HeaderBlock _data) {
        for(int i = 0; i < this.data.length; i++) {
            this.data[i] = _data.data[i];
        }
    }

    public void setByte17(byte _data) {
        data[offset + 17] = (byte) _data;
    }

    public void setByte16(byte _data) {
        data[offset + 16] = (byte) _data;
    }

    public byte getByte0() {
        return (byte) data[offset + 0];
    }

    public void setByte0(byte _data) {
        data[offset + 0] = (byte) _data;
    }

    public void setByte18(byte _data) {
        data[offset + 18] = (byte) _data;
    }

    /**
     * Same high-byte-first order as setShort22, covering offset+20 and offset+21.
     */
    public void setShort20(short _data) {
        data[offset + 20] = (byte) (_data >> 8);
        data[offset + 21] = (byte) (_data);
    }

    public void setByte19(byte _data) {
        data[offset + 19] = (byte) _data;
    }

    public byte getByte12() {
        return (byte) data[offset + 12];
    }

    public void setByte12(byte _data) {
        data[offset + 12] = (byte) _data;
    }

    public byte getByte13() {
        return (byte) data[offset + 13];
    }

    public void setByte13(byte _data) {
        data[offset + 13] = (byte) _data;
    }

    public byte getByte14() {
        return (byte) data[offset + 14];
    }

    public void setByte14(byte _data) {
        data[offset + 14] = (byte) _data;
    }

    public byte getByte3() {
        return (byte) data[offset + 3];
    }

    public void setByte3(byte _data) {
        data[offset + 3] = (byte) _data;
    }

    public byte getByte4() {
        return (byte) data[offset + 4];
    }

    public void setByte4(byte _data) {
        data[offset + 4] = (byte) _data;
    }

    public byte getByte5() {
        return (byte) data[offset + 5];
    }

    public void setByte5(byte _data) {
        data[offset + 5] = (byte) _data;
    }

    public byte getByte6() {
        return (byte) data[offset + 6];
    }

    public void setByte6(byte _data) {
        data[offset + 6] = (byte) _data;
    }

    public byte getByte7() {
        return (byte) data[offset + 7];
    }

    public void setByte7(byte _data) {
        data[offset + 7] = (byte) _data;
    }

    public byte getByte8() {
        return (byte) data[offset + 8];
    }

    public void setByte8(byte _data) {
        data[offset + 8] = (byte) _data;
    }
}

/*
 * Byte-level accessors for a status region whose standalone array is 50 bytes: whole bytes, bits 0
 * to 3 of byte 10, bit 0 of byte 4, big-endian shorts from 32 to 41, and bulk copies into bytes 0
 * to 3 and from 43 onward. The two-argument constructor instead points it at a caller's array and
 * offset. After that, every index is relative to that offset and writes go straight into the
 * shared bytes. copyFrom and toString work on the whole backing array rather than on the offset
 * region.
 */
package app.landenor.AirSystem;

public class StatusBlock {

    public byte data[] = new byte[50];
    private int offset = 0;

    /**
     * Own 50-byte array, offset 0; the highest fixed index used is 42 by setByte42, leaving 43 to
     * 49 for setBytes43.
     */
    public StatusBlock() {
    }

    /**
     * Stores the caller's array reference, not a copy; offset + 42 must be in range for the fixed
     * accessors.
     */
    public StatusBlock(byte[] _data, int _offset) {
        data = _data;
        offset = _offset;
    }

    public byte getByte29() {
        return (byte) data[offset + 29];
    }

    public void setByte29(byte _data) {
        data[offset + 29] = (byte) _data;
    }

    public byte getByte30() {
        return (byte) data[offset + 30];
    }

    public void setByte30(byte _data) {
        data[offset + 30] = (byte) _data;
    }

    public byte getByte19() {
        return (byte) data[offset + 19];
    }

    public void setByte19(byte _data) {
        data[offset + 19] = (byte) _data;
    }

    public byte getByte20() {
        return (byte) data[offset + 20];
    }

    public void setByte20(byte _data) {
        data[offset + 20] = (byte) _data;
    }

    public byte getByte21() {
        return (byte) data[offset + 21];
    }

    public void setByte21(byte _data) {
        data[offset + 21] = (byte) _data;
    }

    public byte getByte22() {
        return (byte) data[offset + 22];
    }

    public void setByte22(byte _data) {
        data[offset + 22] = (byte) _data;
    }

    public byte getByte23() {
        return (byte) data[offset + 23];
    }

    public void setByte23(byte _data) {
        data[offset + 23] = (byte) _data;
    }

    public byte getByte24() {
        return (byte) data[offset + 24];
    }

    public void setByte24(byte _data) {
        data[offset + 24] = (byte) _data;
    }

    public byte getByte25() {
        return (byte) data[offset + 25];
    }

    public void setByte25(byte _data) {
        data[offset + 25] = (byte) _data;
    }

    public byte getByte26() {
        return (byte) data[offset + 26];
    }

    public void setByte26(byte _data) {
        data[offset + 26] = (byte) _data;
    }

    public byte getByte27() {
        return (byte) data[offset + 27];
    }

    public void setByte27(byte _data) {
        data[offset + 27] = (byte) _data;
    }

    public byte getByte5() {
        return (byte) data[offset + 5];
    }

    public void setByte5(byte _data) {
        data[offset + 5] = (byte) _data;
    }

    public byte getFlag10Bit2() {
        return (byte) ((data[offset + 10] >> 2) & 1);
    }

    /**
     * Clears bit 2 of byte 10, then ORs in _data << 2; only 0 or 1 keeps the neighbouring bits
     * intact, so a _data of 2 would set bit 3.
     */
    public void setFlag10Bit2(byte _data) {
        data[offset + 10] = (byte) ((data[offset + 10] & (~4)) | (_data << 2));
    }

    /**
     * _data must hold at least four bytes; they are written in order to offset+0 through offset+3,
     * and any extra entries are ignored.
     */
    public void setBytes0To3(byte _data[]) {
        data[offset + 0] = _data[0];
        data[offset + 1] = _data[1];
        data[offset + 2] = _data[2];
        data[offset + 3] = _data[3];
    }

    public byte getFlag10Bit0() {
        return (byte) ((data[offset + 10] >> 0) & 1);
    }

    /**
     * Copies from index 0 for this.data.length entries regardless of offset, so with a shared
     * buffer the whole buffer is copied; the source must be at least as long.
     */
    public void copyFrom(StatusBlock _data) {
        for(int i = 0; i < this.data.length; i++) {
            this.data[i] = _data.data[i];
        }
    }

    /**
     * Bit 0 version of setFlag10Bit2; the 0-or-1 rule still applies.
     */
    public void setFlag10Bit0(byte _data) {
        data[offset + 10] = (byte) ((data[offset + 10] & (~1)) | (_data << 0));
    }

    public byte getByte16() {
        return (byte) data[offset + 16];
    }

    public byte getFlag10Bit3() {
        return (byte) ((data[offset + 10] >> 3) & 1);
    }

    public void setByte16(byte _data) {
        data[offset + 16] = (byte) _data;
    }

    public void setFlag10Bit3(byte _data) {
        data[offset + 10] = (byte) ((data[offset + 10] & (~8)) | (_data << 3));
    }

    /**
     * Masks both bytes with 255 before joining them high byte first, so 0x01 at offset+34 and 0xF4
     * at offset+35 read back as 500.
     */
    public short getShort34() {
        return (short) ((((int) data[offset + 34] & 255) << 8) | (((int) data[offset + 35]) & 255));
    }

    public byte getFlag10Bit1() {
        return (byte) ((data[offset + 10] >> 1) & 1);
    }

    public void setShort34(short _data) {
        data[offset + 34] = (byte) (_data >> 8);
        data[offset + 35] = (byte) (_data);
    }

    public void setFlag10Bit1(byte _data) {
        data[offset + 10] = (byte) ((data[offset + 10] & (~2)) | (_data << 1));
    }

    public byte getByte31() {
        return (byte) data[offset + 31];
    }

    /**
     * Replaces byte 10 whole, including the four flag bits handled by the getFlag10 and setFlag10
     * accessors.
     */
    public void setByte10(byte _data) {
        data[offset + 10] = (byte) _data;
    }

    public void setByte31(byte _data) {
        data[offset + 31] = (byte) _data;
    }

    public byte getFlag4Bit0() {
        return (byte) ((data[offset + 4] >> 0) & 1);
    }

    /**
     * Affects bit 0 of byte 4 only: a _data of 1 sets it, 0 clears it, and the other seven bits
     * stay.
     */
    public void setFlag4Bit0(byte _data) {
        data[offset + 4] = (byte) ((data[offset + 4] & (~1)) | (_data << 0));
    }

    public byte getByte8() {
        return (byte) data[offset + 8];
    }

    public void setByte8(byte _data) {
        data[offset + 8] = (byte) _data;
    }

    /**
     * Copies every entry of _data starting at offset+43 with no length limit; in a standalone
     * 50-byte block at most 7 bytes fit before an ArrayIndexOutOfBoundsException.
     */
    public void setBytes43(byte _data[]) {
        for(int i = 0; i < _data.length; i++) {
            data[offset + 43 + i] = _data[i];
        }
    }

    public byte getByte42() {
        return (byte) data[offset + 42];
    }

    public short getShort40() {
        return (short) ((((int) data[offset + 40] & 255) << 8) | (((int) data[offset + 41]) & 255));
    }

    public void setByte42(byte _data) {
        data[offset + 42] = (byte) _data;
    }

    /**
     * High byte goes to offset+40 and low byte to offset+41; a value of -1 writes 0xFF to both.
     */
    public void setShort40(short _data) {
        data[offset + 40] = (byte) (_data >> 8);
        data[offset + 41] = (byte) (_data);
    }

    public byte getByte11() {
        return (byte) data[offset + 11];
    }

    public void setByte11(byte _data) {
        data[offset + 11] = (byte) _data;
    }

    public byte getByte7() {
        return (byte) data[offset + 7];
    }

    public void setByte7(byte _data) {
        data[offset + 7] = (byte) _data;
    }

    public byte getByte12() {
        return (byte) data[offset + 12];
    }

    public void setByte12(byte _data) {
        data[offset + 12] = (byte) _data;
    }

    public byte getByte6() {
        return (byte) data[offset + 6];
    }

    public void setByte6(byte _data) {
        data[offset + 6] = (byte) _data;
    }

    public byte getByte13() {
        return (byte) data[offset + 13];
    }

    public short getShort32() {
        return (short) ((((int) data[offset + 32] & 255) << 8) | (((int) data[offset + 33]) & 255));
    }

    public void setByte13(byte _data) {
        data[offset + 13] = (byte) _data;
    }

    public void setShort32(short _data) {
        data[offset + 32] = (byte) (_data >> 8);
        data[offset + 33] = (byte) (_data);
    }

    public byte getByte14() {
        return (byte) data[offset + 14];
    }

    public byte getByte17() {
        return (byte) data[offset + 17];
    }

    public void setByte14(byte _data) {
        data[offset + 14] = (byte) _data;
    }

    public void setByte17(byte _data) {
        data[offset + 17] = (byte) _data;
    }

    /**
     * Formats every byte of the backing array, not just the region after offset, as two uppercase
     * hex digits; %X on a Byte renders negatives unsigned, so -1 prints as FF.
     */
    public String toString() {
        String out = "";

        for(int i = 0; i < data.length; i++) {
            out += String.format("%02X", data[i]);
        }

        return out;
    }

    public byte getByte15() {
        return (byte) data[offset + 15];
    }

    public byte getByte18() {
        return (byte) data[offset + 18];
    }

    public void setByte15(byte _data) {
        data[offset + 15] = (byte) _data;
    }

    public void setByte18(byte _data) {
        data[offset + 18] = (byte) _data;
    }

    public byte getByte9() {
        return (byte) data[offset + 9];
    }

    public short getShort38() {
        return (short) ((((int) data[offset + 38] & 255) << 8) | (((int) data[offset + 39]) & 255));
    }

    public void setByte9(byte _data) {
        data[offset + 9] = (byte) _data;
    }

    /**
     * Same big-endian order as setShort34, at offset+38 and offset+39; getShort38 reverses it
     * exactly.
     */
    public void setShort38(short _data) {
        data[offset + 38] = (byte) (_data >> 8);
        data[offset + 39] = (byte) (_data);
    }

    public byte getByte28() {
        return (byte) data[offset + 28];
    }

    public short getShort36() {
        return (short) ((((int) data[offset + 36] & 255) << 8) | (((int) data[offset + 37]) & 255));
    }

    public void setByte28(byte _data) {
        data[offset + 28] = (byte) _data;
    }

    /**
     * Writes offset+36 and offset+37; setShort38 starts right after, so the shorts at 32, 34, 36,
     * 38 and 40 pack back to back without overlap.
     */
    public void setShort36(short _data) {
        data[offset + 36] = (byte) (_data >> 8);
        data[offset + 37] = (byte) (_data);
    }

}

/*
 * Gives named access to a 34-byte status record, either in its own array or as a view at an offset
 * inside a larger caller-supplied buffer. Every accessor adds the offset s to its index.
 * Single-byte fields are read and written as is, and the shorts at 10, 14, 18, 20 and 26 are
 * stored big-endian, high byte first. copyFrom copies raw array contents and does not use the
 * offset.
 */
package app.landenor.AirSystem;

public class AirStatusFrame {

    /**
     * Public so callers can fill the record wholesale; AirConditionerController decodes 68 hex
     * characters straight into it. Direct access like that does not use the offset s.
     */
    public byte[] bytes = new byte[34];

    private int s = 0;

    public AirStatusFrame() { }

    /**
     * Keeps a reference to buf rather than copying it, so writes through this frame change the
     * caller's buffer. buf must reach at least offset + 34 for every accessor to stay in bounds;
     * otherwise the out-of-range call throws ArrayIndexOutOfBoundsException.
     */
    public AirStatusFrame(byte[] buf, int offset) {
        bytes = buf;
        s = offset;
    }

    public void setByte28(byte value) {
        bytes[s + 28] = value;
    }

    public byte getByte0() {
        return bytes[s + 0];
    }

    public void setByte0(byte value) {this.bytes[s + 0] = value;}

    public byte getByte12() {
        return bytes[s + 12];
    }

    public void setByte12(byte value) {
        this.bytes[s + 12] = value;
    }

    public byte getByte1() {
        return bytes[s + 1];
    }

    public void setByte1(byte value) {
        this.bytes[s + 1] = value;
    }

    public byte getByte2() {
        return bytes[s + 2];
    }

    public void setByte2(byte value) {
        this.bytes[s + 2] = value;
    }

    public void setShort18(short value) {
        bytes[s + 18] = (byte) (value >> 8);
        bytes[s + 19] = (byte) value;
    }

    public void setShort20(short value) {
        bytes[s + 20] = (byte) (value >> 8);
        bytes[s + 21] = (byte) value;
    }

    public byte getByte4() {
        return bytes[s + 4];
    }

    public void setByte4(byte value) {
        this.bytes[s + 4] = value;
    }

    public byte getByte13() {
        return bytes[s + 13];
    }

    public void setByte13(byte value) {
        this.bytes[s + 13] = value;
    }

    public short getShort26() {
        // Combines the two bytes with masks so neither sign-extends; bytes 0x01 and 0xF4 give 500.
        return (short) (((bytes[s + 26] & 0xFF) << 8) | (bytes[s + 27] & 0xFF));
    }

    public void setShort26(short value) {
        // The arithmetic shift and then the byte cast keep bits 15 to 8. For -2 (0xFFFE) this
        // writes 0xFF then 0xFE, which getShort26 reads back as -2.
        bytes[s + 26] = (byte) (value >> 8);
        bytes[s + 27] = (byte) value;
    }

    public byte getByte17() {
        return bytes[s + 17];
    }

    public void setByte17(byte value) {
        this.bytes[s + 17] = value;
    }

    public short getShort14() {
        return (short) (((bytes[s + 14] & 0xFF) << 8) | (bytes[s + 15] & 0xFF));
    }

    public void setShort14(short value) {
        bytes[s + 14] = (byte) (value >> 8);
        bytes[s + 15] = (byte) value;
    }

    public byte getByte7() {
        return bytes[s + 7];
    }

    public void setByte7(byte value) {
        this.bytes[s + 7] = value;
    }

    public byte getByte8() {
        return bytes[s + 8];
    }

    public void setByte8(byte value) {
        this.bytes[s + 8] = value;
    }

    public byte getByte3() {
        return bytes[s + 3];
    }

    public void setByte3(byte value) {
        this.bytes[s + 3] = value;
    }

    public byte getByte9() {
        return bytes[s + 9];
    }

    public void setByte9(byte value) {
        this.bytes[s + 9] = value;
    }

    public short getShort10() {
        return (short) (((bytes[s + 10] & 0xFF) << 8) | (bytes[s + 11] & 0xFF));
    }

    public void setShort10(short value) {
        bytes[s + 10] = (byte) (value >> 8);
        bytes[s + 11] = (byte) value;
    }

    public void copyFrom(AirStatusFrame from) {
        // Copies index by index over the full length of this frame's array, from the same indices
        // of from.bytes, starting at 0 whatever either offset is. If from.bytes is shorter, it
        // throws ArrayIndexOutOfBoundsException after copying the leading part.
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = from.bytes[i];
    }

    public byte getByte5() {
        return bytes[s + 5];
    }

    public void setByte5(byte value) {
        this.bytes[s + 5] = value;
    }

    public void setByte6(byte value) {
        this.bytes[s + 6] = value;
    }

    public byte getByte16() {
        return bytes[s + 16];
    }

    public void setByte16(byte value) {
        this.bytes[s + 16] = value;
    }

    public void setByte24(byte value) {
        this.bytes[s + 24] = value;
    }

    public void setByte25(byte value) {
        this.bytes[s + 25] = value;
    }

    public void setByte22(byte value) {
        this.bytes[s + 22] = value;
    }

    public void setByte23(byte value) {
        this.bytes[s + 23] = value;
    }

    public byte getByte29() {
        return bytes[s + 29];
    }

    public void setByte29(byte value) {
        this.bytes[s + 29] = value;
    }

    public byte getByte30() {
        return bytes[s + 30];
    }

    public void setByte30(byte value) {
        this.bytes[s + 30] = value;
    }

    public byte getByte31() {
        return bytes[s + 31];
    }

    public void setByte31(byte value) {
        this.bytes[s + 31] = value;
    }

    public byte getByte32() {
        return bytes[s + 32];
    }

    public void setByte32(byte value) {
        this.bytes[s + 32] = value;
    }

    public byte getByte33() {
        return bytes[s + 33];
    }

    public void setByte33(byte value) {
        this.bytes[s + 33] = value;
    }

}

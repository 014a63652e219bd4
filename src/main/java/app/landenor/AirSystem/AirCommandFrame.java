/*
 * Holds an 18-byte outgoing buffer. Single bytes 0 to 12 are set one at a time, and bytes 14 and
 * 15 carry one big-endian short. The array is public, so callers may also read or write any index
 * directly.
 */
package app.landenor.AirSystem;

public class AirCommandFrame {

    public byte[] bytes = new byte[18];

    private int s = 0;

    public AirCommandFrame() { }

    public void setByte0(byte value) {
        bytes[0] = value;
    }

    public void setByte9(byte value) {
        bytes[9] = value;
    }

    public void setByte10(byte value) {
        bytes[10] = value;
    }

    public void setByte11(byte value) {
        bytes[11] = value;
    }

    public void setByte12(byte value) {
        bytes[12] = value;
    }

    public void setByte1(byte value) {
        bytes[1] = value;
    }

    public void setByte2(byte value) {
        bytes[2] = value;
    }

    public void setByte3(byte value) {
        bytes[3] = value;
    }

    public void setByte4(byte value) {
        bytes[4] = value;
    }

    public void setByte5(byte value) {
        bytes[5] = value;
    }

    public void setByte6(byte value) {
        bytes[6] = value;
    }

    public void setByte7(byte value) {
        bytes[7] = value;
    }

    public void setByte8(byte value) {
        bytes[8] = value;
    }

    public short getShort14() {
        // Masking each byte with 0xFF stops sign extension; for example bytes 0xFF and 0x80 give
        // 0xFF80, which the cast turns into -128.
        return (short) (((bytes[14] & 0xFF) << 8) | (bytes[15] & 0xFF));
    }

    public void setShort14(short value) {
        bytes[14] = (byte) (value >> 8);
        bytes[15] = (byte) value;
    }

}

/*
 * Lays out a 292-byte buffer: little-endian values at indexes 0 to 11, header, state and trailing
 * views at 12, 76 and 160 as in Frame, and text from 196 and 228. Only the state view has a
 * getter, and toString dumps all 292 bytes as hex.
 */
package app.landenor.AirSystem;

public class Packet {

    public byte buffer[] = new byte[292];
    public int count = 0;

    HeaderBlock header = new HeaderBlock(buffer, 12);
    StateBlock state = new StateBlock(buffer, 76);
    AirStatusFrame config = new AirStatusFrame(buffer, 160);

    public StateBlock getStateBlock() {
        return state;
    }

    public void setShort2(short _data) {
        buffer[2 + 1] = (byte) (_data >> 8);
        buffer[2 + 0] = (byte) (_data);
    }

    public void setByte4(byte _data) {
        buffer[4] = _data;
    }

    public void setByte5(byte _data) {
        buffer[5] = _data;
    }

    public void writeString196(String _data) {
        // Copies as many bytes as the string has chars, taken from the platform default encoding;
        // nothing caps the length, so text over 32 chars at 196 runs into the field at 228.
        byte data[] = _data.getBytes();
        for (int i = 0; i < _data.length(); i++) {
            buffer[196 + i] = data[i];
        }
    }

    public void writeString228(String _data) {
        byte data[] = _data.getBytes();
        for (int i = 0; i < _data.length(); i++) {
            buffer[228 + i] = data[i];
        }
    }

    public void setShort0(short _data) {
        buffer[0 + 1] = (byte) (_data >> 8);
        buffer[0 + 0] = (byte) (_data);
    }

    // bytes 8..11 hold the value low byte first
    public void setInt8(int _data) {
        // For example, 0x12345678 stores 0x78 at 8, 0x56 at 9, 0x34 at 10 and 0x12 at 11.
        buffer[8 + 3] = (byte) (_data >> 24);
        buffer[8 + 2] = (byte) (_data >> 16);
        buffer[8 + 1] = (byte) (_data >> 8);
        buffer[8 + 0] = (byte) (_data);
    }

    public String toString() {
        String out = "";

        for(int i = 0; i < buffer.length; i++) {
            out += String.format("%02X", buffer[i]);
        }

        return out;
    }
}

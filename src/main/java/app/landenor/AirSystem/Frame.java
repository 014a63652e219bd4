/*
 * Owns one 196-byte array and lays three views over it at offsets 12, 76 and 160, the same offsets
 * Packet uses, so writes through any view and the direct reads below all hit the same bytes.
 */
package app.landenor.AirSystem;

public class Frame {

    public byte data[] = new byte[196];

    /**
     * Field initializers run in textual order, so data already exists when each view captures it.
     */
    HeaderBlock head = new HeaderBlock(data,12);
    StateBlock state = new StateBlock(data,76);
    AirStatusFrame config = new AirStatusFrame(data, 160);

    // little-endian: byte 195 is the high byte
    public short getShort194() {
        return (short)((((int)data[194 + 1] & 255) << 8) | (((int)data[194 + 0]) & 255));

    }



    public HeaderBlock getHead() {
        return head;
    }

    public StateBlock getState() {
        return state;
    }

    public AirStatusFrame getConfig() {
        return config;
    }

    public byte getByte5() {
        return (byte) data[5];
    }



    public String toString() {
        String out = "";

        for(int i = 0; i < data.length; i++) {
            out += String.format("%02X", data[i]);
        }

        return out;
    }
}

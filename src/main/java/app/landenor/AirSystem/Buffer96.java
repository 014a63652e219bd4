/*
 * Holds a fixed 96-byte array that can be filled from another such buffer and printed as 192
 * uppercase hex digits, two per byte.
 */
package app.landenor.AirSystem;

public class Buffer96 {

    public byte data[] = new byte[96];
    private int offset = 0;

    public void copyFrom(Buffer96 _data) {
        for(int i = 0; i < this.data.length; i++) {
            this.data[i] = _data.data[i];
        }
    }

    public String toString() {
        String out = "";

        for(int i = 0; i < data.length; i++) {
            out += String.format("%02X", data[i]);
        }

        return out;
    }
}

package app.landenor.AirSystem;

/**
 * CRC-16/MODBUS over the frames: reflected polynomial 0xA001, started from the value the caller
 * passes (the frames use 0xFFFF), no final XOR. The frames store the result little-endian.
 */
public class Checksum {

    public static short calculate(short init, byte[] data, int length) {
        int crc = init & 0xFFFF;

        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1) != 0) {
                    crc = (crc >>> 1) ^ 0xA001;
                } else {
                    crc = crc >>> 1;
                }
            }
        }

        return (short) crc;
    }
}

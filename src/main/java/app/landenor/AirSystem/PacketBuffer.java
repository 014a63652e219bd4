/*
 * Holds a 64-byte outgoing packet and writes header fields at fixed positions, each multi-byte
 * value low byte first: magic at 0, length at 2, flag at 4, package id at 5, timestamp at 8 and
 * CRC at 62.
 */
package app.landenor.AirSystem;

public class PacketBuffer
{
  public byte[]       bytes   = new byte[64];
  StatusBlock writer  = new StatusBlock(bytes, 12);

  public PacketBuffer()
  {
    ;
  }
  
  public void setCrc(short aValue)
  {
    // Example: 0x1234 puts 0x34 in byte 62 and 0x12 in byte 63.
    bytes[63] = (byte) (aValue >> 8);
    bytes[62] = (byte) (aValue);
  }

  public StatusBlock getWriter()
  {
    return writer;
  }
  public void setLength(short aValue)
  {
    bytes[3] = (byte) (aValue >> 8);
    bytes[2] = (byte) (aValue);
  }
  public void setFlag(byte aValue)
  {
    bytes[4] = (byte) (aValue);
  }
  public byte getPackageId()
  {
    return bytes[5];
  }
  public void setPackageIdByte(byte value)
  {
    bytes[5] = (byte) (value);
  }
  public void setMagic(short value) {
    bytes[1] = (byte) (value >> 8);
    bytes[0] = (byte) (value);
  }
  public void setTimestamp(int currentTimeMillis)
  {
    byte timeByte = (byte) (currentTimeMillis >> 24);
    bytes[11] = timeByte;
    bytes[10] = (byte) (currentTimeMillis >> 16);
    bytes[9] = (byte) (currentTimeMillis >> 8);
    bytes[8] = (byte) (currentTimeMillis);
  }

  @Override
  public String toString()
  {
    String s = "";
    // Each byte becomes two uppercase hex digits, so the 64 bytes give a 128-character string.
    for(int i = 0; i < bytes.length; i++)
    {
      s += String.format("%02X", bytes[i]);
    }
    return s;
  }
}

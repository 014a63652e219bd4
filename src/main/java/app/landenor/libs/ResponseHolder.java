package app.landenor.libs;

/**
 * The unit serial: read from the unit's state block, sent as air_serial, and matched against the
 * air_serial of the cloud reply.
 */
public class ResponseHolder {

    public String serial = null;

}

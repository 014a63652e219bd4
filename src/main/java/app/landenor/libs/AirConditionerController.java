/*
 * Keeps air conditioner state exchanged with a server. parseResponse decodes hex from accepted
 * JSON responses into the Copy frames and calls prepareCommand, which maps their fields into
 * deviceFrameCopy and, unless a command is pending after the first response, into deviceFrame.
 * onTimerTick counts ticks while a command is pending and snapshots deviceFrame and energyFrame.
 * syncFromDevice publishes the Copy frames to the live frames and, while a command is pending,
 * overlays deviceFrame's values. initCommand ends a pending command.
 */
package app.landenor.libs;

import android.util.Log;

import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

import app.landenor.AirSystem.AirCommandFrame;
import app.landenor.AirSystem.AirStatusFrame;
import app.landenor.AirSystem.Buffer96;
import app.landenor.AirSystem.HeaderBlock;
import app.landenor.AirSystem.StateBlock;
import app.landenor.AirSystem.StatusBlock;

public class AirConditionerController extends AbstractAirModel {

    /**
     * Live frames for callers. syncFromDevice rebuilds infoFrame, settingsFrame and statusFrame
     * from their copies, while deviceFrame is the outgoing frame that prepareCommand and
     * initCommand write.
     */
    public HeaderBlock infoFrame = new HeaderBlock();
    public StateBlock settingsFrame = new StateBlock();
    public AirStatusFrame statusFrame = new AirStatusFrame();
    public StatusBlock deviceFrame = new StatusBlock();
    public Buffer96 energyFrame = new Buffer96();

    /**
     * Staging frames: parseResponse decodes server hex into these, and prepareCommand reads them
     * to build deviceFrameCopy.
     */
    public HeaderBlock infoFrameCopy = new HeaderBlock();
    public StateBlock settingsFrameCopy = new StateBlock();
    public AirStatusFrame statusFrameCopy = new AirStatusFrame();

    public AirCommandFrame commandFrame = new AirCommandFrame();
    public StatusBlock deviceFrameCopy = new StatusBlock();
    public Buffer96 energyFrameCopy = new Buffer96();

    public ResponseHolder response = new ResponseHolder();

    public ArrayList<?> pendingCommands = new ArrayList<>();
    private StatusBuffer statusBuffer = new StatusBuffer();

    /**
     * Stays false until the first accepted CMD_SUCCESS response and is cleared by resetAndSend;
     * while false, prepareCommand always overwrites deviceFrame.
     */
    public boolean infoReceived = false;
    /**
     * Cleared by initCommand. While true, prepareCommand keeps deviceFrame once infoReceived is
     * set, onTimerTick counts ticks, and syncFromDevice overlays deviceFrame's values.
     */
    public boolean commandPending = false;
    public boolean retryAllowed = false;
    public int sendCount = 0;

    public boolean forceResend = false;
    public boolean forceSend = false;
    public boolean[] commandFlags = new boolean[32];

    public boolean ackReceived = false;
    public boolean deviceReady = false;
    public boolean statusReady = false;

    /**
     * Decodes two hex digits per byte, so "0AFF" into a 2-byte array gives 0x0A and 0xFF (-1). A
     * length other than twice the array length leaves the array unchanged, and non-hex text throws
     * NumberFormatException.
     */
    public static void hexToBytes(byte[] bytes, String hexString) {
        if (hexString.length() != bytes.length * 2) return;

        for (int index = 0; index < hexString.length(); index += 2) {
            String hexChar = hexString.substring(index, index + 2);
            bytes[index / 2] = (byte) Integer.parseInt(hexChar, 16);
        }
    }

    /**
     * Stamps the four ASCII bytes of "REQ+" into deviceFrame and clears the pending flag, the send
     * counter and all 32 command flags.
     */
    private void initCommand() {
        Log.e("AirConditionerInverter", "InitCommand");
        deviceFrame.setBytes0To3(EncodingUtils.getAsciiBytes("REQ+"));
        commandPending = false;
        sendCount = 0;
        for (int i = 0; i < 32; i++) commandFlags[i] = false;
    }

    /**
     * Clearing infoReceived first means the next accepted response overwrites deviceFrame again;
     * the final copy brings deviceFrameCopy in line with the reset deviceFrame.
     */
    public void resetAndSend() {
        infoReceived = false;
        initCommand();
        deviceFrameCopy.copyFrom(deviceFrame);
    }

    /**
     * Builds deviceFrameCopy field by field from the staged frames, with both bytes passed to
     * setBytes43 zero. It then decides whether that image replaces deviceFrame and whether a
     * pending command is confirmed.
     */
    public void prepareCommand() {
        deviceFrameCopy.setFlag4Bit0(settingsFrameCopy.getFlag0Bit0());
        deviceFrameCopy.setByte5(settingsFrameCopy.getByte1());
        deviceFrameCopy.setByte6(settingsFrameCopy.getByte2());
        deviceFrameCopy.setByte7(settingsFrameCopy.getByte4());
        deviceFrameCopy.setByte8(settingsFrameCopy.getByte6());
        deviceFrameCopy.setByte9(settingsFrameCopy.getByte7());
        deviceFrameCopy.setByte10(settingsFrameCopy.getByte8());
        deviceFrameCopy.setByte16(infoFrameCopy.getByte0());
        deviceFrameCopy.setByte17(infoFrameCopy.getByte1());
        deviceFrameCopy.setByte18(infoFrameCopy.getByte2());
        deviceFrameCopy.setByte11(statusFrameCopy.getByte29());
        deviceFrameCopy.setByte12(statusFrameCopy.getByte30());
        deviceFrameCopy.setByte13(statusFrameCopy.getByte31());
        deviceFrameCopy.setByte14(statusFrameCopy.getByte32());
        deviceFrameCopy.setByte15(statusFrameCopy.getByte33());
        deviceFrameCopy.setByte19(infoFrameCopy.getByte3());
        deviceFrameCopy.setByte20(infoFrameCopy.getByte4());
        deviceFrameCopy.setByte21(infoFrameCopy.getByte5());
        deviceFrameCopy.setByte22(infoFrameCopy.getByte6());
        deviceFrameCopy.setByte23(infoFrameCopy.getByte7());
        deviceFrameCopy.setByte24(infoFrameCopy.getByte8());
        deviceFrameCopy.setByte25(infoFrameCopy.getByte9());
        deviceFrameCopy.setByte26(infoFrameCopy.getByte10());
        deviceFrameCopy.setByte27(infoFrameCopy.getByte11());
        deviceFrameCopy.setByte28(infoFrameCopy.getByte12());
        deviceFrameCopy.setByte29(infoFrameCopy.getByte13());
        deviceFrameCopy.setByte30(infoFrameCopy.getByte14());
        deviceFrameCopy.setByte31(settingsFrameCopy.getByte25());
        deviceFrameCopy.setShort32(statusFrameCopy.getShort26());
        deviceFrameCopy.setShort34(settingsFrameCopy.getShort18());
        deviceFrameCopy.setShort36(settingsFrameCopy.getShort30());
        deviceFrameCopy.setShort38(settingsFrameCopy.getShort32());
        deviceFrameCopy.setShort40(settingsFrameCopy.getShort28());
        deviceFrameCopy.setByte42(settingsFrameCopy.getByte77());
        deviceFrameCopy.setBytes43(new byte[] {(byte)0, (byte)0});

        // The image is adopted before the first response and whenever no command is pending. A
        // pending command's deviceFrame is left alone so it can be compared with the server data
        // below.
        if (!infoReceived || !commandPending) deviceFrame.copyFrom(deviceFrameCopy);

        Log.d("AirConditionerInverter", "air_info_rx_flg=" + infoReceived);

        // Counts differing bytes; zero means the staged server data already equals the pending
        // command.
        int specificDataCounter = 0;
        for (int i = 0; i < deviceFrame.data.length; i++) {
            if (deviceFrame.data[i] != deviceFrameCopy.data[i]) specificDataCounter++;
        }

        // With retryAllowed set and neither force flag set, a matching response still leaves the
        // command pending; otherwise initCommand ends it.
        if (commandPending && specificDataCounter == 0) {
            if (!retryAllowed || forceResend || forceSend) {
                initCommand();
            }
            Log.d("AirConditionerInverter", "Command OK.");
        }
    }

    /**
     * Synchronized with syncFromDevice on this object. With a command pending, the counter goes 1,
     * 2, 3 with no effect. On the fourth tick (4 > 3), initCommand runs unless retryAllowed is
     * true and both force flags are false.
     */
    public synchronized void onTimerTick() {
        if (commandPending) {
            sendCount++;
            Log.d("AirConditionerInverter", "command_send_cnt=" + sendCount);
            if (sendCount > 3 && (!retryAllowed || forceResend || forceSend)) {
                initCommand();
            }
        }

        // These snapshots are taken on every tick, whether or not a command is pending.
        deviceFrameCopy.copyFrom(deviceFrame);
        energyFrameCopy.copyFrom(energyFrame);
    }

    /**
     * The response parameter shadows the field, which is therefore reached as this.response below.
     */
    public void parseResponse(String response) {
        String status = null;
        String code = null;
        String message = null;
        String data = null;
        String serialNumber = null;
        String energyData = null;
        String indoorData = null;
        String outdoorData = null;

        try {
            // getString throws JSONException for a missing key; "data" holds JSON text that is
            // parsed again for the four device fields.
            JSONObject json = new JSONObject(response);
            status = json.getString("status");
            code = json.getString("code");
            message = json.getString("message");

            if (code.equals("CMD_SUCCESS")) {
                data = json.getString("data");
                JSONObject dataJson = new JSONObject(data);
                serialNumber = dataJson.getString("air_serial");
                energyData = dataJson.getString("energy");
                indoorData = dataJson.getString("indoor");
                outdoorData = dataJson.getString("outdoor");
            }
        } catch (JSONException e) {
            // The exception is only printed. Variables keep whatever was assigned before it, and
            // nothing is reported to the caller.
            e.printStackTrace();
        }

        // Frames change only on CMD_SUCCESS when air_serial equals response.serial. The data is
        // decoded before prepareCommand reads it, and infoReceived is set afterwards, so the first
        // response still overwrites deviceFrame.
        if (code != null && code.equals("CMD_SUCCESS") && serialNumber.equals(this.response.serial)) {
            // Each hex string must be exactly twice its target array long, for example 68
            // characters for the 34-byte status frame, or hexToBytes leaves that frame as it was.
            hexToBytes(settingsFrameCopy.data, indoorData);

            hexToBytes(statusFrameCopy.bytes, outdoorData);

            hexToBytes(infoFrameCopy.data, energyData);
            prepareCommand();
            infoReceived = true;
        }
    }

    /**
     * Publishes the staged frames to the live ones. While a command is pending, it then writes
     * deviceFrame's values back over them, mostly reversing prepareCommand's mapping.
     */
    public synchronized void syncFromDevice() {
        infoFrame.copyFrom(infoFrameCopy);
        settingsFrame.copyFrom(settingsFrameCopy);
        statusFrame.copyFrom(statusFrameCopy);

        if (commandPending) {
            settingsFrame.setFlag0Bit0(deviceFrame.getFlag4Bit0());
            settingsFrame.setByte1(deviceFrame.getByte5());
            settingsFrame.setByte2(deviceFrame.getByte6());
            settingsFrame.setByte4(deviceFrame.getByte7());
            settingsFrame.setByte6(deviceFrame.getByte8());
            settingsFrame.setByte7(deviceFrame.getByte9());
            // Here byte 8 is restored through four flag accessors, whereas prepareCommand copied
            // it whole with setByte10.
            settingsFrame.setFlag8Bit0(deviceFrame.getFlag10Bit0());
            settingsFrame.setFlag8Bit1(deviceFrame.getFlag10Bit1());
            settingsFrame.setFlag8Bit2(deviceFrame.getFlag10Bit2());
            settingsFrame.setFlag8Bit3(deviceFrame.getFlag10Bit3());
            infoFrame.setByte0(deviceFrame.getByte16());
            infoFrame.setByte1(deviceFrame.getByte17());
            infoFrame.setByte2(deviceFrame.getByte18());
            statusFrame.setByte29(deviceFrame.getByte11());
            statusFrame.setByte30(deviceFrame.getByte12());
            statusFrame.setByte31(deviceFrame.getByte13());
            statusFrame.setByte32(deviceFrame.getByte14());
            statusFrame.setByte33(deviceFrame.getByte15());
            infoFrame.setByte3(deviceFrame.getByte19());
            infoFrame.setByte4(deviceFrame.getByte20());
            infoFrame.setByte5(deviceFrame.getByte21());
            infoFrame.setByte6(deviceFrame.getByte22());
            infoFrame.setByte7(deviceFrame.getByte23());
            infoFrame.setByte8(deviceFrame.getByte24());
            infoFrame.setByte9(deviceFrame.getByte25());
            infoFrame.setByte10(deviceFrame.getByte26());
            infoFrame.setByte11(deviceFrame.getByte27());
            infoFrame.setByte12(deviceFrame.getByte28());
            infoFrame.setByte13(deviceFrame.getByte29());
            infoFrame.setByte14(deviceFrame.getByte30());
            settingsFrame.setByte25(deviceFrame.getByte31());
            statusFrame.setShort26(deviceFrame.getShort32());
            settingsFrame.setShort18(deviceFrame.getShort34());
            settingsFrame.setShort30(deviceFrame.getShort36());
            settingsFrame.setShort32(deviceFrame.getShort38());
            settingsFrame.setShort28(deviceFrame.getShort40());
            settingsFrame.setByte77(deviceFrame.getByte42());

            // trim strips leading and trailing characters up to space, zero padding included, so
            // contents "AB12" followed by zeros give "AB12". parseResponse later matches
            // air_serial against this serial.
            String responseText = new String(settingsFrame.getBytes34()).trim();

            response.serial = responseText;
        }
    }
}

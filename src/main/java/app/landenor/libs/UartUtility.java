package app.landenor.libs;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.landenor.AirSystem.Checksum;
import app.landenor.AirSystem.Frame;
import app.landenor.AirSystem.PacketBuffer;
import app.landenor.landenor_denki_club.AppConfig;

/**
 * Link to the air unit over its socket, and the A/C code upload of the old form API.
 *
 * The unit speaks the frames UnitAirServer answers, with the roles turned round: the app sends
 * one 64-byte request (magic 0x55AA, length, flag, timestamp, the 50-byte device frame at 12,
 * CRC at 62) and the unit answers with one 196-byte frame (header at 12, state at 76, status at
 * 160, CRC at 194). Both CRCs are Checksum.calculate from 0xFFFF, stored little-endian.
 */
public class UartUtility {

    private static final short REQUEST_LENGTH = 64;
    private static final int TIMEOUT_MILLIS = 5000;

    /**
     * The unit's last answer, kept between openClientSocket and applyReceivedFrame.
     */
    private static final Frame receivedFrame = new Frame();

    /**
     * Sends the controller's device frame to AppConfig.airUnitHost:airUnitPort and reads the
     * unit's answer. Returns true only when a whole answer with a matching CRC came back.
     */
    public static synchronized boolean openClientSocket(AirConditionerController controller) {
        controller.onTimerTick();

        PacketBuffer request = new PacketBuffer();
        request.setMagic((short) 0x55AA);
        request.setLength(REQUEST_LENGTH);
        request.setFlag((byte) 1);
        request.setTimestamp((int) System.currentTimeMillis());
        System.arraycopy(controller.deviceFrameCopy.data, 0, request.bytes, 12, controller.deviceFrameCopy.data.length);
        request.setCrc(Checksum.calculate((short) -1, request.bytes, REQUEST_LENGTH - 2));

        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(AppConfig.airUnitHost, AppConfig.airUnitPort), TIMEOUT_MILLIS);
            socket.setSoTimeout(TIMEOUT_MILLIS);

            OutputStream out = socket.getOutputStream();
            out.write(request.bytes);
            out.flush();

            new DataInputStream(socket.getInputStream()).readFully(receivedFrame.data);
        } catch (IOException ex) {
            Log.e("UartUtility", "Unit socket error=" + ex.getMessage());
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        short crc = Checksum.calculate((short) -1, receivedFrame.data, 194);
        Log.i("UartUtility", "Received: " + receivedFrame.toString());
        return crc == receivedFrame.getShort194();
    }

    /**
     * Takes the unit's answer in the way parseResponse takes the cloud's: header, state and status
     * into the *Copy frames, then prepareCommand. The serial comes from the state block;
     * AppConfig.updateAir publishes the frames.
     */
    public static synchronized void applyReceivedFrame(AirConditionerController controller) {
        System.arraycopy(receivedFrame.data, 12, controller.infoFrameCopy.data, 0, controller.infoFrameCopy.data.length);
        System.arraycopy(receivedFrame.data, 76, controller.settingsFrameCopy.data, 0, controller.settingsFrameCopy.data.length);
        System.arraycopy(receivedFrame.data, 160, controller.statusFrameCopy.bytes, 0, controller.statusFrameCopy.bytes.length);

        controller.response.serial = new String(controller.settingsFrameCopy.getBytes34()).trim();

        controller.prepareCommand();
        controller.infoReceived = true;
    }

    /**
     * Posts one A/C code to AppConfig.acRewardUrl. Returns the server's message, or null when the
     * reply is not the expected JSON. On SUCCESS the point and model of the reply are kept in
     * AppConfig.appState.acCode and acMessage.
     */
    public static String uploadAirDataSafe(String acCode) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("cus_fb_id", AppConfig.appState.fbId);
        data.put("cus_token", AppConfig.appState.token);
        data.put("serial", acCode);

        String response = HttpsUtility.postForm(AppConfig.acRewardUrl, data);
        Log.i("AcReward", "response=" + response);

        try {
            JSONObject json = new JSONObject(response);
            String code = json.getString("code");
            String message = json.getString("message");

            if (code.equals("SUCCESS")) {
                JSONObject dataJson = new JSONObject(json.getString("data"));
                AppConfig.appState.acCode = dataJson.getString("point");
                AppConfig.appState.acMessage = dataJson.getString("model");
            }
            return message;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}

/* Part of the stand-in server (see StubServer): air-conditioner command endpoint (job A1). */
package stub.server;

import com.google.gson.JsonObject;

import stub.airunit.SimulatedUnit;

/**
 * air/command.php (form API): the app posts its 50-byte device frame (air_command, hex) for the
 * unit air_serial; the server keeps each unit's state in the "air_units" section (energy = header
 * block, indoor = state block, outdoor = status block, hex), takes a "CMD+" frame into it, and
 * answers {status, code, message, data: "{air_serial, energy, indoor, outdoor}"}.
 */
class AirApi {

    static void register(StubServer server) {
        server.route("air/command.php", request -> command(server, request));
    }

    private static Reply command(StubServer server, Request request) {
        JsonObject account = server.account(request);
        if (account == null) {
            return answer("INVALID_TOKEN", "Invalid token", null);
        }
        String serial = request.param("air_serial");
        synchronized (server) {
            JsonObject record = server.find("air_units", "air_serial", serial);
            if (record == null || !record.get("account_id").equals(account.get("id"))) {
                return answer("AIR_NOT_EXISTS", "Unknown air conditioner", null);
            }
            byte[] command = bytes(request.param("air_command"));
            if (command == null || command.length != 50) {
                return answer("INVALID_COMMAND", "Invalid air command", null);
            }
            SimulatedUnit unit = new SimulatedUnit(serial, 0);
            System.arraycopy(bytes(record.get("energy").getAsString()), 0, unit.frame, 12, 64);
            System.arraycopy(bytes(record.get("indoor").getAsString()), 0, unit.frame, 76, 84);
            System.arraycopy(bytes(record.get("outdoor").getAsString()), 0, unit.frame, 160, 34);
            unit.apply(command, 0);
            record.addProperty("energy", hex(unit.frame, 12, 64));
            record.addProperty("indoor", hex(unit.frame, 76, 84));
            record.addProperty("outdoor", hex(unit.frame, 160, 34));

            JsonObject data = new JsonObject();
            data.addProperty("air_serial", serial);
            data.addProperty("energy", record.get("energy").getAsString());
            data.addProperty("indoor", record.get("indoor").getAsString());
            data.addProperty("outdoor", record.get("outdoor").getAsString());
            return answer("CMD_SUCCESS", "Success", data.toString());
        }
    }

    private static Reply answer(String code, String message, String data) {
        JsonObject body = new JsonObject();
        body.addProperty("status", data != null ? "success" : "error");
        body.addProperty("code", code);
        body.addProperty("message", message);
        if (data != null) {
            body.addProperty("data", data);
        }
        return Reply.json(body);
    }

    /** The bytes of a hex string, null when it is not one. */
    private static byte[] bytes(String hex) {
        if (hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*")) {
            return null;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    private static String hex(byte[] data, int offset, int length) {
        StringBuilder out = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            out.append(String.format("%02X", data[i]));
        }
        return out.toString();
    }
}

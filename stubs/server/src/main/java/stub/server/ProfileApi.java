/* Part of the stand-in server (see StubServer): profile endpoints (jobs P1-P5). */
package stub.server;

import com.google.gson.JsonObject;

import java.util.Map;

class ProfileApi {

    /** Text fields a profile change may set: the form's name, then the account's field. */
    private static final String[][] TEXT_FIELDS = {
            {"name", "name"}, {"lastname", "lastname"}, {"tel", "telephone"},
            {"address", "address"}, {"district", "district"}, {"province", "province"},
            {"postal_code", "postal_code"}, {"landenor_certification", "landenor_certification"},
            {"latitude", "latitude"}, {"longitude", "longitude"}};

    /** Pictures a profile change may send; all but the profile picture wait for a check ("1"). */
    private static final String[] PICTURES = {"profile_img", "book_bank", "id_card_front", "id_card_back"};

    private static int uploads = 0;

    static void register(StubServer server) {
        server.route("api/technician/password", request -> password(server, request));
    }

    /** Profile changes sent to the profile address (baseEndpoint); AccountApi answers its GET. */
    static Reply update(StubServer server, Request request) {
        if (!request.method.equals("POST")) {
            return AccountApi.refuse("405", "Method not allowed.");
        }
        JsonObject account = server.account(request);
        if (account == null) {
            return AccountApi.refuse("401", "Token Time Expire.");
        }
        JsonObject changes = new JsonObject();
        for (String[] field : TEXT_FIELDS) {
            if (request.form.containsKey(field[0])) {
                String value = request.form.get(field[0]).trim();
                if (value.isEmpty()) {
                    return AccountApi.refuse("400", field[0] + " is required.");
                }
                if (field[0].equals("latitude") || field[0].equals("longitude")) {
                    try {
                        Double.parseDouble(value);
                    } catch (NumberFormatException e) {
                        return AccountApi.refuse("400", field[0] + " is not a number.");
                    }
                }
                changes.addProperty(field[1], value);
            }
        }
        synchronized (server) {
            for (String picture : PICTURES) {
                byte[] file = request.files.get(picture);
                if (file == null) {
                    continue;
                }
                if (file.length == 0) {
                    return AccountApi.refuse("400", picture + " is empty.");
                }
                if (!picture.equals("profile_img") && account.has(picture + "_validate")
                        && account.get(picture + "_validate").getAsString().equals("2")) {
                    return AccountApi.refuse("403", picture + " is already approved.");
                }
                changes.addProperty(picture, picture + "_" + account.get("id").getAsString() + "_" + (++uploads) + ".png");
                server.uploads.put(picture + "/" + changes.get(picture).getAsString(), file);
                if (!picture.equals("profile_img")) {
                    changes.addProperty(picture + "_validate", "1");
                }
            }
            if (changes.size() == 0) {
                return AccountApi.refuse("400", "Nothing to update.");
            }
            for (Map.Entry<String, com.google.gson.JsonElement> change : changes.entrySet()) {
                account.add(change.getKey(), change.getValue());
            }
        }
        return Reply.api("200", "Success", null);
    }

    /** The password change: a PUT of {"password": ..} by the signed-in account. */
    static Reply password(StubServer server, Request request) {
        if (!request.method.equals("PUT")) {
            return AccountApi.refuse("405", "Method not allowed.");
        }
        JsonObject account = server.account(request);
        if (account == null) {
            return AccountApi.refuse("401", "Token Time Expire.");
        }
        String password = request.param("password");
        if (password.trim().isEmpty()) {
            return AccountApi.refuse("400", "Password is required.");
        }
        synchronized (server) {
            account.addProperty("password", password);
        }
        return Reply.api("200", "Password changed.", null);
    }
}

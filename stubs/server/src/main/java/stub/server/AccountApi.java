/* Part of the stand-in server (see StubServer): login and account endpoints (jobs L1-L8). */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class AccountApi {

    /** Fields of an account the profile answer leaves out. */
    private static final String[] PRIVATE_FIELDS = {"id", "password", "fb_token", "device_id"};

    static void register(StubServer server) {
        server.route("api/technician/profile", request -> profile(server, request));
        server.route("api/technician/login", request -> login(server, request));
        server.route("api/technician/login_facebook", request -> loginFacebook(server, request));
        server.route("v1/technician/login_line", request -> loginLine(server, request));
        server.route("api/technician/register", request -> register(server, request));
        server.route("api/technician/forgot_password", request -> forgotPassword(server, request));
        server.route("api/technician/check_device", request -> checkDevice(server, request));
        server.route("club/login.php", request -> clubLogin(server, request));
        server.route("club/sign_up.php", request -> clubSignUp(server, request));
    }

    /** A refusal of the REST API: the envelope under the same HTTP status. */
    static Reply refuse(String code, String message) {
        return Reply.api(code, message, null).withStatus(Integer.parseInt(code));
    }

    /** GET answers the profile of the token's account; other methods are profile changes. */
    static Reply profile(StubServer server, Request request) {
        if (!request.method.equals("GET")) {
            return ProfileApi.update(server, request);
        }
        JsonObject account = server.account(request);
        if (account == null) {
            return refuse("401", "Token Time Expire.");
        }
        JsonObject profile;
        synchronized (server) {
            profile = account.deepCopy();
        }
        for (String field : PRIVATE_FIELDS) {
            profile.remove(field);
        }
        JsonArray data = new JsonArray();
        data.add(profile);
        return Reply.api("200", "Success", data);
    }

    /** E-mail login: the messages are the ones the login screen tells apart. */
    static Reply login(StubServer server, Request request) {
        String email = request.param("email").trim();
        String password = request.param("password");
        if (email.isEmpty() || password.trim().isEmpty()) {
            return refuse("400", "Email/Password invalid");
        }
        JsonObject account = server.find("accounts", "email", email);
        if (account == null) {
            return refuse("404", "Please register account.");
        }
        if (!account.get("password").getAsString().equals(password)) {
            return refuse("401", "Password Invalid.");
        }
        return loggedIn(server, account, request.param("device_id"), "false");
    }

    /** Facebook login: the account whose Facebook sign-in gave this token. */
    static Reply loginFacebook(StubServer server, Request request) {
        String fbToken = request.param("fb_token");
        JsonObject account = fbToken.isEmpty() ? null : server.find("accounts", "fb_token", fbToken);
        if (account == null) {
            return refuse("404", "Please register account.");
        }
        return loggedIn(server, account, request.param("device_id"), "true");
    }

    /**
     * LINE login: the account of this LINE user, else the account of the e-mail LINE gave (now
     * joined to the LINE user), else a new account made from the LINE profile.
     */
    static Reply loginLine(StubServer server, Request request) {
        String userId = request.param("user_id");
        if (userId.isEmpty() || userId.equals("null")) {
            return refuse("400", "LINE user invalid");
        }
        String email = request.param("email");
        JsonObject account;
        synchronized (server) {
            account = server.find("accounts", "line_user_id", userId);
            if (account == null && !email.isEmpty() && !email.equals("null")) {
                account = server.find("accounts", "email", email);
            }
            if (account == null) {
                account = newAccount(server, email.equals("null") ? "" : email, "", "", "", "");
                account.addProperty("profile_img", request.param("profile_image"));
            }
            account.addProperty("line_user_id", userId);
        }
        return loggedIn(server, account, request.param("device_id"), "false");
    }

    /** New account: refused with the messages the sign-up screen tells apart. */
    static Reply register(StubServer server, Request request) {
        String email = request.param("email").trim();
        String password = request.param("password");
        String name = request.param("name").trim();
        String lastName = request.param("lastname").trim();
        String telephone = request.param("telephone").trim();
        String refusal = name.isEmpty() ? "No name" : lastName.isEmpty() ? "No lastName"
                : telephone.isEmpty() ? "No phone" : !email.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}") ? "Invalid email"
                : password.isEmpty() ? "No password" : null;
        if (refusal != null) {
            return refuse("400", refusal);
        }
        JsonObject account;
        synchronized (server) {
            if (server.find("accounts", "email", email) != null) {
                return refuse("409", "Email already used.");
            }
            account = newAccount(server, email, password, name, lastName, telephone);
        }
        return loggedIn(server, account, request.param("device_id"), "false");
    }

    /** Forgot password: the reset mail is kept in the "mails" section (this server sends none). */
    static Reply forgotPassword(StubServer server, Request request) {
        String email = request.param("email").trim();
        if (server.find("accounts", "email", email) == null) {
            return refuse("404", "Please register account.");
        }
        JsonObject mail = new JsonObject();
        mail.addProperty("to", email);
        mail.addProperty("subject", "password reset");
        mail.addProperty("sent", System.currentTimeMillis());
        synchronized (server) {
            server.section("mails").add(mail);
        }
        return Reply.api("200", "Success", null);
    }

    /** Sign-out of a device: the account forgets the device it pushed to. */
    static Reply checkDevice(StubServer server, Request request) {
        JsonObject account = server.account(request);
        if (account == null) {
            return refuse("401", "Token Time Expire.");
        }
        synchronized (server) {
            if (account.get("device_id").getAsString().equals(request.param("device_id"))) {
                account.addProperty("device_id", "");
            }
        }
        return Reply.api("200", "Success", null);
    }

    /** Login of the older form API, by e-mail and password or by Facebook id and token. */
    static Reply clubLogin(StubServer server, Request request) {
        String fbId = request.param("cus_fb_id");
        JsonObject account;
        if (!fbId.isEmpty()) {
            account = server.find("accounts", "fb_id", fbId);
            if (account == null) {
                return ClubApi.form("FAILED", "Please register account.", null);
            }
            if (!account.get("fb_token").getAsString().equals(request.param("cus_fb_token"))) {
                return ClubApi.form("LOGIN_FAILED", "Facebook token invalid", null);
            }
        } else {
            String email = request.param("email").trim();
            String password = request.param("password");
            if (email.isEmpty()) {
                return ClubApi.form("MISSING_EMAIL", "Email/Password invalid", null);
            }
            if (password.isEmpty()) {
                return ClubApi.form("MISSING_PASSWORD", "Email/Password invalid", null);
            }
            account = server.find("accounts", "email", email);
            if (account == null) {
                return ClubApi.form("USER_NOT_EXISTS", "Please register account.", null);
            }
            if (!account.get("password").getAsString().equals(password)) {
                return ClubApi.form("LOGIN_FAILED", "Password Invalid.", null);
            }
        }
        return ClubApi.form("SUCCESS", "Login success", clubAccount(server, account));
    }

    /** Sign-up of the older form API: a new account for a Facebook user. */
    static Reply clubSignUp(StubServer server, Request request) {
        String fbId = request.param("cus_fb_id");
        String fbToken = request.param("cus_fb_token");
        JsonObject account;
        synchronized (server) {
            if (fbId.isEmpty() || fbToken.isEmpty() || server.find("accounts", "fb_id", fbId) != null) {
                return ClubApi.form("REGISTRATION_FAILED", "Registration failed", null);
            }
            account = newAccount(server, "", "", "", "", "");
            account.addProperty("fb_id", fbId);
            account.addProperty("fb_token", fbToken);
        }
        return ClubApi.form("SUCCESS", "Registration success", clubAccount(server, account));
    }

    /** The account as the older API names its fields, with a new token. */
    private static JsonObject clubAccount(StubServer server, JsonObject account) {
        JsonObject data = new JsonObject();
        synchronized (server) {
            data.addProperty("email", account.get("email").getAsString());
            data.addProperty("cus_fb_id", account.get("fb_id").getAsString());
            data.addProperty("cus_name", account.get("name").getAsString());
            data.addProperty("cus_lastname", account.get("lastname").getAsString());
            data.addProperty("cus_tel", account.get("telephone").getAsString());
            data.addProperty("cus_idcard", account.get("id_card").getAsString());
            data.addProperty("cus_token", server.tokens.issue(account.get("id").getAsString()));
            data.addProperty("cus_fb_token", account.get("fb_token").getAsString());
            data.addProperty("cus_score", account.get("score").getAsString());
            data.addProperty("cus_valid", account.get("cus_valid").getAsString());
            data.addProperty("first_confirm", account.get("first_confirm").getAsString());
            data.addProperty("deal_acc", account.get("dealer").getAsString());
            data.addProperty("deal_score", account.get("deal_score").getAsString());
        }
        return data;
    }

    /** Marks the login on the account and answers its new token, as the REST API's data list. */
    private static Reply loggedIn(StubServer server, JsonObject account, String deviceId, String facebook) {
        synchronized (server) {
            account.addProperty("device_id", deviceId);
            account.addProperty("login_facebook", facebook);
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("auth_token", server.tokens.issue(account.get("id").getAsString()));
        JsonArray data = new JsonArray();
        data.add(entry);
        return Reply.api("200", "Login success", data);
    }

    /** A new account with the next id, not yet validated; the caller holds the server's lock. */
    private static JsonObject newAccount(StubServer server, String email, String password, String name,
                                         String lastName, String telephone) {
        int id = 0;
        for (JsonElement item : server.section("accounts")) {
            id = Math.max(id, item.getAsJsonObject().get("id").getAsInt());
        }
        JsonObject account = new JsonObject();
        account.addProperty("id", String.valueOf(id + 1));
        account.addProperty("user_id", String.format("T%04d", id + 1));
        account.addProperty("email", email);
        account.addProperty("password", password);
        account.addProperty("name", name);
        account.addProperty("lastname", lastName);
        account.addProperty("telephone", telephone);
        for (String field : new String[] {"id_card", "fb_id", "fb_token", "line_user_id", "device_id", "address",
                "district", "province", "postal_code", "latitude", "longitude", "landenor_certification",
                "approval_date", "expiry_date", "book_bank", "book_bank_validate", "id_card_front",
                "id_card_front_validate", "id_card_back", "id_card_back_validate", "profile_img", "deal_score"}) {
            account.addProperty(field, "");
        }
        account.addProperty("login_facebook", "false");
        account.addProperty("verify", "false");
        account.addProperty("cus_valid", "0");
        account.addProperty("first_confirm", "1");
        account.addProperty("rating", "0");
        account.addProperty("rating_count", "0");
        account.addProperty("score", "0");
        account.addProperty("dealer", "0");
        server.section("accounts").add(account);
        return account;
    }
}

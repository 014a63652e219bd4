package app.landenor.line;

import java.util.List;

/**
 * Body of the login_line reply, read by Gson. Only the data list is used.
 */
public class LoginResponse {
    private List<LoginData> data;

    public List<LoginData> getData() {
        return data;
    }
}

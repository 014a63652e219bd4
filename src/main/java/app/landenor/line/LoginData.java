package app.landenor.line;

/**
 * One entry of the login_line reply's data list, read by Gson.
 */
public class LoginData {
    private String auth_token;

    public String getAuth_token() {
        return auth_token;
    }
}

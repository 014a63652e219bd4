package app.login;

/**
 * Holds the server root that every ApiService path is resolved against.
 */
public final class ApiConfig {
    private static final String baseUrl;

    public static final String getBaseUrl() {
        return baseUrl;
    }

    static {
        baseUrl = "https://api.aircon-club.example";
    }
}

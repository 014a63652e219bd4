/*
 * Exposes the base URL from AppConfig, used when the Retrofit client is built.
 */
package app.login;

import app.landenor.landenor_denki_club.AppConfig;

public final class ApiConfig {

    public static final String getBaseUrl() {
        return AppConfig.baseUrl;
    }
}

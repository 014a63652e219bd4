/*
 * Holds the process-wide auth token and starts LINE login in two steps. createLoginIntent builds
 * the SDK sign-in intent with profile, OpenID Connect and email scopes, and login posts the
 * resulting user data to the backend. LoginCallback writes the token through companion when the
 * request finishes, so getToken holds the last result or an empty string. Companion only forwards
 * to the static members.
 */
package app.login;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;

public final class LoginManager {
    /**
     * Static, so every caller shares one token; it starts empty, and LoginCallback resets it to
     * empty on each failed attempt.
     */
    private static String token = "";
    private static final LoginManager instance;
    private static final int loginVersion = 1;
    private static final String channelId = "YOUR_LINE_CHANNEL_ID";
    private static final Scope[] scopes;
    public static final LoginManager.Companion companion;

    public static final String getToken() {
        return token;
    }

    public static final void setToken(String value) {
        token = value;
    }

    public static final LoginManager getInstance() {
        return instance;
    }

    public final Intent createLoginIntent(Context context) {
        // channelId and scopes are set when the class loads, so both are ready before any instance
        // method runs.
        Intent loginIntent = LineLoginApi.getLoginIntent(context, channelId, (new LineAuthenticationParams.Builder())
                .scopes(ArraysKt.asList(scopes))
                .build());
        return loginIntent;
    }

    public final void login(String userId,
                            String email,
                            String profileImage,
                            String deviceId,
                            final Function1<? super LoginResult, Unit> callback) {
        // enqueue runs the request asynchronously, so login returns before the token is set.
        ApiService.FACTORY.createService().loginLine(userId, email, profileImage, deviceId)
                .enqueue(new LoginCallback(callback));
    }

    static {
        instance = new LoginManager();
        companion = new LoginManager.Companion();
        scopes = new Scope[] {Scope.PROFILE, Scope.OPENID_CONNECT, Scope.OC_EMAIL};
    }

    public static final class Companion {
        private Companion() {
        }

        public final String getToken() {
            return LoginManager.getToken();
        }

        public final void setToken(String value) {
            LoginManager.setToken(value);
        }

        public final LoginManager getInstance() {
            return LoginManager.getInstance();
        }
    }
}

// Stand-in for the LINE sign-in SDK (com.linecorp.linesdk), which is not served here.
// The login Intent opens nothing real: no app handles ACTION_LOGIN. Whoever answers it (a test,
// or a run standing in for LINE) hands the result back in the result Intent's extras, which
// getLoginResultFromIntent reads.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineIdToken;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.Scope;

import java.util.ArrayList;

public class LineLoginApi {
    public static final String ACTION_LOGIN = "com.linecorp.linesdk.auth.LOGIN";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_SCOPES = "scopes";
    /** Result extras: the response code's name, then the profile and ID-token values. */
    public static final String EXTRA_RESPONSE_CODE = "response_code";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_PICTURE_URL = "picture_url";
    public static final String EXTRA_EMAIL = "email";

    private LineLoginApi() {
    }

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : params.getScopes()) {
            scopes.add(scope.getCode());
        }
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra(EXTRA_CHANNEL_ID, channelId);
        intent.putStringArrayListExtra(EXTRA_SCOPES, scopes);
        return intent;
    }

    /**
     * A missing Intent or response code gives INTERNAL_ERROR. The profile is present when a user
     * id was handed back, the ID token when an e-mail was.
     */
    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        if (intent == null || intent.getStringExtra(EXTRA_RESPONSE_CODE) == null) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null, null);
        }
        LineApiResponseCode code = LineApiResponseCode.valueOf(intent.getStringExtra(EXTRA_RESPONSE_CODE));

        LineProfile profile = null;
        String userId = intent.getStringExtra(EXTRA_USER_ID);
        if (userId != null) {
            String pictureUrl = intent.getStringExtra(EXTRA_PICTURE_URL);
            profile = new LineProfile(userId, pictureUrl == null ? null : Uri.parse(pictureUrl));
        }

        LineIdToken idToken = null;
        String email = intent.getStringExtra(EXTRA_EMAIL);
        if (email != null) {
            idToken = new LineIdToken(email);
        }
        return new LineLoginResult(code, profile, idToken);
    }
}

package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

/**
 * The host's part for tests (Facebook's sign-in screen, which can't run here): the result Intent
 * Facebook's login activity hands back to the screen that started it, for a user who signed in.
 */
public final class FacebookSignInHost {

    private FacebookSignInHost() {
    }

    /** A current (unexpired) Facebook session of this user, as Facebook issues it. */
    public static AccessToken session(String token, String userId) {
        return new AccessToken(token, "100000000000000", userId, Arrays.asList("email", "public_profile"),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3600000L), new Date(), null);
    }

    public static Intent signedIn(AccessToken token) {
        LoginClient.Request request = new LoginClient.Request(LoginBehavior.NATIVE_WITH_FALLBACK,
                new HashSet<>(token.getPermissions()), DefaultAudience.FRIENDS, "rerequest",
                token.getApplicationId(), "test-auth");
        return new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
    }
}

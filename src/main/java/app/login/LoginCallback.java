/*
 * Turns the outcome of the login request into a LoginResult and stores the first auth token in the
 * shared LoginManager token. Each path writes the token before invoking the callback, so the
 * callback can read the new value. Network failures and non-2xx responses both clear the token to
 * an empty string.
 */
package app.login;

import app.landenor.line.LoginData;
import app.landenor.line.LoginResponse;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class LoginCallback implements Callback<LoginResponse> {
    final Function1<LoginResult, Unit> callback;

    @Override
    public void onFailure(Call<LoginResponse> call, Throwable t) {
        LoginManager.companion.setToken("");
        this.callback.invoke(LoginResult.failure);
    }

    @Override
    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
        if (response.isSuccessful()) {

            LoginResponse loginResponse = response.body();

            List<LoginData> dataList = (loginResponse != null) ? loginResponse.getData() : null;
            // Only the first entry is read; an empty list is treated the same as a missing one.
            LoginData data = (dataList != null && !dataList.isEmpty()) ? dataList.get(0) : null;

            String authToken = (data != null) ? data.getAuth_token() : null;

            // A missing body, data list or token is stored as "" and reported as failure.
            LoginManager.companion.setToken(authToken == null ? "" : authToken);
            // A token that is present but empty is stored as it is and still reported as failure.
            this.callback.invoke((authToken == null || authToken.isEmpty()) ? LoginResult.failure : LoginResult.success);
        } else {
            LoginManager.companion.setToken("");
            this.callback.invoke(LoginResult.failure);
        }
    }

    LoginCallback(Function1<? super LoginResult, Unit> callback) {
        this.callback = (Function1<LoginResult, Unit>) callback;
    }
}

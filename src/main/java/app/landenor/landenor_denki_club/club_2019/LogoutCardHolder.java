/*
 * Shows a card with one sign-out button drawn in the app's custom font. Tapping it sends the
 * device's Firebase token through ApiClient.checkDevice. Whichever callback arrives, the local
 * login is cleared, the session token is dropped and a Facebook session is logged out when its
 * token has not expired. The login token is then reset and the hosting activity finished.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import app.landenor.landenor_denki_club.ApiClient;
import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.R;

import com.facebook.login.LoginManager;

@SuppressLint("LongLogTag")
public class LogoutCardHolder extends RecyclerView.ViewHolder {

    public final int type = 1;

    protected Context context;
    protected Button logoutButton;
    private ApiClient apiClient;
    protected int position;

    public LogoutCardHolder(View itemView, int pos) {
        super(itemView);
        context = itemView.getContext();
        position = pos;
        apiClient = new ApiClient();
        logoutButton = itemView.findViewById(R.id.btnSignout);
        // createFromAsset loads the font file named by AppConfig.fontPath from the app's assets.
        Typeface customFont = Typeface.createFromAsset(context.getAssets(), AppConfig.fontPath);
        logoutButton.setTypeface(customFont);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // logout action
                logout();
            }
        });
    }

    private void logout() {
        // Nothing local is cleared until the server replies, so the user stays signed in while the
        // request is pending.
        apiClient.checkDevice(AppConfig.session.firebaseToken, new ApiClient.DeviceCallback() {
            @Override
            public void onSuccess() {
                AppConfig.clearLogin(context, null);
                AppConfig.session.firebaseToken = null;

                if (!apiClient.isFacebookTokenExpired())
                    LoginManager.getInstance().logOut();
                // This token is reset on both paths.
                app.login.LoginManager.companion.setToken("");

                ((Activity) context).finish();
            }

            @Override
            public void onError(String errorMsg) {
                // The error path repeats the success steps, so a failed request still signs the
                // user out locally; only the final log line differs.
                AppConfig.clearLogin(context, null);
                AppConfig.session.firebaseToken = null;

                if (!apiClient.isFacebookTokenExpired())
                    LoginManager.getInstance().logOut();
                app.login.LoginManager.companion.setToken("");
                ((Activity) context).finish();
                Log.e("UserInfo_ViewHolder_Logout", "onLogoutFailed: " + errorMsg);
            }
        });
    }
}

package app.landenor.landenor_denki_club;

import android.os.Handler;
import android.os.Looper;

import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's part for tests (Facebook's Graph API, which can't be reached here): a request the app
 * sends is answered with the signed-in user's "me" object. Used with @Config(shadows = ..).
 */
@Implements(GraphRequest.class)
public class FacebookGraphHost {

    public static JSONObject me = new JSONObject();

    @RealObject
    private GraphRequest request;

    @Implementation
    protected GraphRequestAsyncTask executeAsync() {
        GraphRequest.Callback callback = request.getCallback();
        GraphResponse response = new GraphResponse(request, null, me.toString(), me);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
        }
        return null;
    }
}

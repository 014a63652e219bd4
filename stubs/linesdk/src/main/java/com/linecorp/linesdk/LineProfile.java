// Stand-in for the LINE sign-in SDK (com.linecorp.linesdk), which is not served here.
// The signed-in user's profile, as handed back in the result Intent.
package com.linecorp.linesdk;

import android.net.Uri;

public class LineProfile {
    private final String userId;
    private final Uri pictureUrl;

    public LineProfile(String userId, Uri pictureUrl) {
        this.userId = userId;
        this.pictureUrl = pictureUrl;
    }

    public String getUserId() {
        return userId;
    }

    public Uri getPictureUrl() {
        return pictureUrl;
    }
}

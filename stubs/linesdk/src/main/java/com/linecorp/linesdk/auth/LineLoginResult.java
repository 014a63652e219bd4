// Stand-in for the LINE sign-in SDK (com.linecorp.linesdk), which is not served here.
// The result of a sign-in, read back from the result Intent by LineLoginApi.
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineIdToken;
import com.linecorp.linesdk.LineProfile;

public class LineLoginResult {
    private final LineApiResponseCode responseCode;
    private final LineProfile lineProfile;
    private final LineIdToken lineIdToken;

    public LineLoginResult(LineApiResponseCode responseCode, LineProfile lineProfile, LineIdToken lineIdToken) {
        this.responseCode = responseCode;
        this.lineProfile = lineProfile;
        this.lineIdToken = lineIdToken;
    }

    public LineApiResponseCode getResponseCode() {
        return responseCode;
    }

    public LineProfile getLineProfile() {
        return lineProfile;
    }

    public LineIdToken getLineIdToken() {
        return lineIdToken;
    }
}

// Stand-in for the LINE sign-in SDK (com.linecorp.linesdk), which is not served here.
// The ID token's claims the app reads, as handed back in the result Intent.
package com.linecorp.linesdk;

public class LineIdToken {
    private final String email;

    public LineIdToken(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}

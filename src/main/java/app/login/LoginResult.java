/*
 * Two outcomes of the login request, each carrying whether it succeeded.
 */
package app.login;

public enum LoginResult {
    success(true), failure(false);

    private final boolean successful;

    LoginResult(boolean successful) {
        this.successful = successful;
    }
}

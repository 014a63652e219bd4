/*
 * Runs each login and account job end to end through the app's screens with Robolectric. The
 * shadows named in @Config answer the push-token and Graph calls, and AppHost's server keeps the
 * accounts, tokens and mails that the tests read back. setUp resets the static login state before
 * every test and tearDown stops the host, so no test depends on another's order. The static
 * helpers launch a screen, wait for the next started activity or a dialog text, and fill fields;
 * each test chains them and then checks what the server and AppConfig kept.
 */
package app.landenor.landenor_denki_club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import app.landenor.landenor_denki_club.club_2019.AccessForgotPass;
import app.landenor.landenor_denki_club.club_2019.JobRecInfo_Dialog2;
import app.landenor.landenor_denki_club.club_2019.MainTab;
import app.landenor.libs.UserSession;
import app.landenor.line.LineLoginActivity;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.FacebookSignInHost;
import com.linecorp.linesdk.auth.LineLoginApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The login and account jobs L1-L8, each from the launcher's login screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PushTokenHost.class, FacebookGraphHost.class})
public class LoginJobsTest {

    // The application context, set in setUp; stored tokens and SessionPrefs are read through it.
    private Context context;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        context = RuntimeEnvironment.getApplication();
        // A new process: no session, no Facebook session, no LINE token.
        AppConfig.session = new UserSession();
        FacebookSdk.sdkInitialize(context);
        // With the current access token cleared, a launch of the login screen finds no Facebook
        // session unless a test sets one before launching.
        AccessToken.setCurrentAccessToken(null);
        app.login.LoginManager.setToken("");
        // The field is static, so it is put back here after any test that sets it to null.
        PushTokenHost.token = PushTokenHost.TOKEN;
        // The default Graph answer; the Facebook login test signs in with this id, 10001, and
        // expects the server to map it to account 2.
        FacebookGraphHost.me = new JSONObject(java.util.Map.of("id", "10001", "name", "Malee Srisuk",
                "email", "malee@example.com"));
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    // setup() takes the activity through create, start and resume, so its views exist when this
    // returns.
    static Activity launch(Class<? extends Activity> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** The next screen the given one starts, waiting for the server's answer. */
    static Intent next(Activity screen) throws InterruptedException {
        // A one-element array lets the lambda keep the intent it found; getNextStartedActivity
        // removes the intent it returns, so the first non-null one must be stored rather than
        // fetched again.
        Intent[] started = new Intent[1];
        AppHost.waitFor(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The texts a dialog shows (its custom title and message are TextViews). */
    static String texts(android.app.Dialog dialog) {
        StringBuilder all = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), all);
        return all.toString();
    }

    // Walks the view tree depth first and appends each TextView's text followed by a newline;
    // Buttons and EditTexts extend TextView, so their texts are gathered too.
    private static void collect(android.view.View view, StringBuilder all) {
        if (view instanceof android.widget.TextView) {
            all.append(((android.widget.TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), all);
            }
        }
    }

    /** Waits for a dialog (not the progress dialog) showing the text. */
    static void dialogShows(String text) throws InterruptedException {
        // The latest alert dialog may be one from an earlier step, so the condition also requires
        // it to be showing and to contain the text.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && texts(ShadowAlertDialog.getLatestAlertDialog()).contains(text));
    }

    /** The screen a button of the login screen opens. */
    static Activity openFromLogin(int button, Class<? extends Activity> screen) throws InterruptedException {
        Activity login = launch(AccessLoginFirstState.class);
        login.findViewById(button).performClick();
        Intent opened = next(login);
        // The test fails here if the button opens any other screen.
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        // The screen is built from the intent the login screen sent, so any extras it carries
        // reach the new screen.
        return Robolectric.buildActivity(screen, opened).setup().get();
    }

    /** Presses the Facebook button; Facebook's sign-in screen hands the user's session back. */
    static void signInWithFacebook(Activity login, String token, String userId) {
        login.findViewById(R.id.btnLoginWithFacebook).performClick();
        // The click must start FacebookActivity; receiveResult then hands the login screen an OK
        // result carrying a session for the given token and user id.
        Intent signIn = shadowOf(login).getNextStartedActivity();
        assertEquals(com.facebook.FacebookActivity.class.getName(), signIn.getComponent().getClassName());
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK,
                FacebookSignInHost.signedIn(FacebookSignInHost.session(token, userId)));
    }

    /** The e-mail login that an earlier run saved for the old API (L5). */
    static void saveLogin(Context context) {
        // Saves the mail, an old token and the password the server knows, then marks the user
        // logged in. savedLoginWhosePasswordChangedShowsTheDialog writes a different password so
        // that the saved login is refused.
        new SessionPrefs(context).saveSession("somchai@example.com", "old-token", "secret123");
        new SessionPrefs(context).setLoggedIn(true);
    }

    static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    @Test
    public void emailLoginOpensMainTabAndKeepsTheToken() throws Exception {
        // Queues a push message offering job 1001 before login, so that MainTab goes on to that
        // job's detail.
        PushTokenHost.offerJob("1001");
        Activity login = launch(AccessLoginFirstState.class);
        type(login, R.id.editTxtMail, "somchai@example.com");
        type(login, R.id.editTxtPass, "secret123");
        login.findViewById(R.id.btnMailLogin).performClick();

        Intent home = next(login);
        assertEquals(MainTab.class.getName(), home.getComponent().getClassName());
        // The token in the session and the stored token must match, and the server must map that
        // token to account 1.
        assertEquals(AppConfig.session.token, AppConfig.getStoredToken(context));
        assertEquals("1", AppHost.server.tokens.accountOf(AppConfig.getStoredToken(context)));
        // The device id the server saved for the account is PushTokenHost's token, so a mail login
        // also registers the device.
        assertEquals(PushTokenHost.TOKEN, AppHost.server.find("accounts", "id", "1").get("device_id").getAsString());

        // The job the push message offered opens in its detail.
        Intent detail = next(Robolectric.buildActivity(MainTab.class, home).setup().get());
        // MainTab is built from the intent the login screen sent, and the next screen it starts is
        // the detail for the offered job.
        assertEquals(JobRecInfo_Dialog2.class.getName(), detail.getComponent().getClassName());
        assertEquals("1001", detail.getStringExtra("JOB_ID"));
    }

    @Test
    public void facebookLoginOpensMainTab() throws Exception {
        Activity login = launch(AccessLoginFirstState.class);
        signInWithFacebook(login, "fb-token-malee", "10001");

        assertEquals(MainTab.class.getName(), next(login).getComponent().getClassName());
        assertEquals("2", AppHost.server.tokens.accountOf(AppConfig.getStoredToken(context)));
    }

    @Test
    public void lineLoginKeepsTheTokenAndOpensMainTab() throws Exception {
        // The controller is kept so the login screen can be paused and stopped while the LINE
        // screen runs, then restarted afterwards.
        ActivityController<AccessLoginFirstState> login = Robolectric.buildActivity(AccessLoginFirstState.class).setup();
        login.get().findViewById(R.id.lineLoginButton).performClick();
        Intent lineIntent = shadowOf(login.get()).getNextStartedActivity();
        login.pause().stop();

        // LineLoginActivity is built from the intent the login button sent; it starts LINE's login
        // for a result, and the test answers with a success carrying a user id and mail.
        LineLoginActivity line = Robolectric.buildActivity(LineLoginActivity.class, lineIntent).setup().get();
        Intent signIn = shadowOf(line).getNextStartedActivityForResult().intent;
        assertEquals(LineLoginApi.ACTION_LOGIN, signIn.getAction());
        shadowOf(line).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra(LineLoginApi.EXTRA_RESPONSE_CODE, "SUCCESS")
                .putExtra(LineLoginApi.EXTRA_USER_ID, "U20002")
                .putExtra(LineLoginApi.EXTRA_EMAIL, "malee@example.com"));
        // Waiting for the LINE screen to finish before restarting the login screen means the token
        // is already stored when the login screen resumes and goes on to MainTab.
        AppHost.waitFor(line::isFinishing);

        login.restart().resume();
        assertEquals(MainTab.class.getName(), next(login.get()).getComponent().getClassName());
        assertEquals("2", AppHost.server.tokens.accountOf(AppConfig.getStoredToken(context)));
    }

    @Test
    public void lineLoginTheServerRefusesClosesTheLineScreen() throws Exception {
        LineLoginActivity line = Robolectric.buildActivity(LineLoginActivity.class).setup().get();
        Intent signIn = shadowOf(line).getNextStartedActivityForResult().intent;
        // LINE gives no user: the server refuses the login, and the screen closes all the same.
        shadowOf(line).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra(LineLoginApi.EXTRA_RESPONSE_CODE, "SUCCESS"));
        AppHost.waitFor(line::isFinishing);
        assertNull(AppConfig.getStoredToken(context));
    }

    @Test
    public void storedTokenOpensMainTab() throws Exception {
        // A token the server has already issued for account 1 is saved before launch, so the login
        // screen opens MainTab without any input and puts that token into the session.
        String token = AppHost.server.tokens.issue("1");
        AppConfig.saveToken(context, token);

        Activity login = launch(AccessLoginFirstState.class);
        assertEquals(MainTab.class.getName(), next(login).getComponent().getClassName());
        assertEquals(token, AppConfig.session.token);
    }

    @Test
    public void savedEmailLoginOpensClubPager() throws Exception {
        saveLogin(context);

        Activity login = launch(AccessLoginFirstState.class);
        // A saved mail login opens ClubPager rather than MainTab; the first name is filled in, and
        // the new token is written under SP_TOKEN in the APP_LOGIN preferences.
        assertEquals(ClubPager.class.getName(), next(login).getComponent().getClassName());
        assertEquals("Somchai", AppConfig.appState.firstName);
        assertEquals("1", AppHost.server.tokens.accountOf(
                context.getSharedPreferences("APP_LOGIN", Context.MODE_PRIVATE).getString("SP_TOKEN", null)));
    }

    @Test
    public void facebookSessionOfANewUserSignsUpAndOpensTheFirstConfirmation() throws Exception {
        // A Graph user with no e-mail and an id the server has no account for; the token is set
        // before launch, so the login screen starts with a Facebook session already open.
        FacebookGraphHost.me = new JSONObject(java.util.Map.of("id", "10077", "name", "Niran Kaewkla"));
        AccessToken.setCurrentAccessToken(FacebookSignInHost.session("fb-token-niran", "10077"));

        Activity login = launch(AccessLoginFirstState.class);
        // The unknown Facebook id is signed up: the server stores the Facebook token on a new
        // account, the session is marked logged in, and the first confirmation screen opens
        // instead of MainTab.
        assertEquals(Club_UserFirstConfirm.class.getName(), next(login).getComponent().getClassName());
        assertEquals("fb-token-niran", AppHost.server.find("accounts", "fb_id", "10077").get("fb_token").getAsString());
        assertTrue(new SessionPrefs(context).isLoggedIn());
    }

    @Test
    public void newAccountOpensMainTab() throws Exception {
        // All six fields are filled and the password is typed the same way twice, so the form
        // passes its checks and the server creates the account.
        Activity form = openFromLogin(R.id.btnNewAccount, Club_UserNewAccount.class);
        type(form, R.id.editTxtName, "Preecha");
        type(form, R.id.editTxtLastName, "Boonmee");
        type(form, R.id.editTxtPhone, "0861112222");
        type(form, R.id.editTxtMail, "preecha@example.com");
        type(form, R.id.editTxtPass, "pw2024");
        type(form, R.id.editTxtPassConfirm, "pw2024");
        form.findViewById(R.id.btnConfirm).performClick();

        assertEquals(MainTab.class.getName(), next(form).getComponent().getClassName());
        // The form must finish itself once MainTab is started.
        assertTrue(form.isFinishing());
        // The server assigns the new account's id, so the id is looked up by mail, and the stored
        // token must map to it.
        String id = AppHost.server.find("accounts", "email", "preecha@example.com").get("id").getAsString();
        assertEquals(id, AppHost.server.tokens.accountOf(AppConfig.getStoredToken(context)));
    }

    @Test
    public void forgotPasswordSendsTheResetMail() throws Exception {
        PushTokenHost.token = null; // the request needs none: it works on a fresh install too
        Activity form = openFromLogin(R.id.btnForgetPass, AccessForgotPass.class);
        type(form, R.id.editTxtMail, "malee@example.com");
        form.findViewById(R.id.btnConfirm).performClick();

        // Success shows a dialog with the reset-link text, and the server's mails section gets a
        // mail addressed to the typed mail.
        dialogShows(form.getString(R.string.login_link_for_new_pass));
        assertEquals("malee@example.com", AppHost.server.section("mails").get(0).getAsJsonObject().get("to").getAsString());
    }

    /** Logs Somchai in through the login screen. */
    private Activity loggedIn() throws Exception {
        Activity login = launch(AccessLoginFirstState.class);
        type(login, R.id.editTxtMail, "somchai@example.com");
        type(login, R.id.editTxtPass, "secret123");
        login.findViewById(R.id.btnMailLogin).performClick();
        next(login);
        return login;
    }

    /** Presses sign-out on the profile's last card. */
    static Activity signOut() {
        Activity profile = launch(app.landenor.landenor_denki_club.club_2019.UserInfo_Main.class);
        androidx.recyclerview.widget.RecyclerView cards = profile.findViewById(R.id.recyclerList);
        // Sign-out sits on the last card, so the list is scrolled there and the main looper is
        // idled so RecyclerView lays out that card before findViewById looks for the button.
        cards.scrollToPosition(cards.getAdapter().getItemCount() - 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        profile.findViewById(R.id.btnSignout).performClick();
        return profile;
    }

    @Test
    public void logoutForgetsTheLoginAndTheDevice() throws Exception {
        // Logs in first, so that a token is stored and account 1 has a device id for sign-out to
        // clear.
        loggedIn();
        Activity profile = signOut();

        AppHost.waitFor(profile::isFinishing);
        assertNull(AppConfig.getStoredToken(context));
        // Sign-out clears the stored token and empties the account's device id on the server.
        assertEquals("", AppHost.server.find("accounts", "id", "1").get("device_id").getAsString());
    }

    /** Presses the mail login with these inputs and waits for the dialog showing the text. */
    private static void refusedLogin(Activity login, String mail, String password, String shown) throws Exception {
        type(login, R.id.editTxtMail, mail);
        type(login, R.id.editTxtPass, password);
        login.findViewById(R.id.btnMailLogin).performClick();
        dialogShows(shown);
        // Dismissing the dialog stops it from showing, so the next refusedLogin waits for its own
        // dialog and cannot match this one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    @Test
    public void eachRefusedLoginShowsItsDialogAndKeepsTheInput() throws Exception {
        Activity login = launch(AccessLoginFirstState.class);
        // There are four refusals in turn: wrong password, unknown mail, a password of a single
        // space, and an empty mail, each with its own message.
        refusedLogin(login, "somchai@example.com", "wrong", login.getString(R.string.login_enter_password_again));
        refusedLogin(login, "nobody@example.com", "secret123", login.getString(R.string.login_create_registered));
        refusedLogin(login, "somchai@example.com", " ", login.getString(R.string.login_enter_password));
        refusedLogin(login, "", "secret123", login.getString(R.string.login_enter_valid_email));

        // After all the refusals the password field still holds the last input, no screen was
        // started and no token was stored.
        assertEquals("secret123", ((EditText) login.findViewById(R.id.editTxtPass)).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(AppConfig.getStoredToken(context));
    }

    @Test
    public void facebookTokenTheServerDoesNotKnowIsRefusedAndSignsOutOfFacebook() throws Exception {
        FacebookGraphHost.me = new JSONObject(java.util.Map.of("id", "10077", "name", "Niran Kaewkla"));
        Activity login = launch(AccessLoginFirstState.class);
        signInWithFacebook(login, "fb-token-niran", "10077");

        // The server has no account for this Facebook token, so the login is refused with the
        // register message and the Facebook session is cleared.
        dialogShows(login.getString(R.string.login_create_registered));
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void savedLoginWhosePasswordChangedShowsTheDialog() throws Exception {
        // The same steps as saveLogin, but with a password the server does not accept.
        new SessionPrefs(context).saveSession("somchai@example.com", "old-token", "old-secret");
        new SessionPrefs(context).setLoggedIn(true);

        Activity login = launch(AccessLoginFirstState.class);
        dialogShows(login.getString(R.string.login_enter_password_again));
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused saved login also erases the saved user name.
        assertNull(new SessionPrefs(context).getUserName());
    }

    @Test
    public void newAccountIsRefusedForAUsedMailOrAnUnmatchedConfirmation() throws Exception {
        Activity form = openFromLogin(R.id.btnNewAccount, Club_UserNewAccount.class);
        type(form, R.id.editTxtName, "Somchai");
        type(form, R.id.editTxtLastName, "Jaidee");
        type(form, R.id.editTxtPhone, "0812345678");
        type(form, R.id.editTxtMail, "somchai@example.com");
        type(form, R.id.editTxtPass, "another1");
        type(form, R.id.editTxtPassConfirm, "another2");
        form.findViewById(R.id.btnConfirm).performClick();
        // The two passwords differ, so the form refuses first; once the confirmation matches, the
        // mail is the one account 1 already uses, so the server refuses next.
        dialogShows("ยืนยันพาสเวิร์ดไม่ถูกต้อง");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        type(form, R.id.editTxtPassConfirm, "another1");
        form.findViewById(R.id.btnConfirm).performClick();
        dialogShows("อีเมล์ที่คุณใช้ได้ลงทะเบียนไว้แล้ว");
        // Neither refusal adds an account or changes account 1's password; the accounts section
        // still holds only its two accounts.
        assertEquals(2, AppHost.server.section("accounts").size());
        assertEquals("secret123", AppHost.server.find("accounts", "id", "1").get("password").getAsString());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordOfAnUnknownMailShowsTheServerMessage() throws Exception {
        Activity form = openFromLogin(R.id.btnForgetPass, AccessForgotPass.class);
        type(form, R.id.editTxtMail, "nobody@example.com");
        form.findViewById(R.id.btnConfirm).performClick();
        // The dialog shows the server's own message for an unknown mail, and no mail is recorded.
        dialogShows("Please register account.");
        assertEquals(0, AppHost.server.section("mails").size());
    }

    @Test
    public void logoutWithATokenTheServerRefusesStillSignsOut() throws Exception {
        loggedIn();
        // A token from a separate Tokens instance replaces the session token, so the host's server
        // refuses the logout call.
        AppConfig.session.token = new stub.server.Tokens().issue("1");
        Activity profile = signOut();

        AppHost.waitFor(profile::isFinishing);
        assertNull(AppConfig.getStoredToken(context));
        // The app still clears the stored token and finishes the screen, while the server, having
        // refused, keeps the device id.
        assertEquals(PushTokenHost.TOKEN, AppHost.server.find("accounts", "id", "1").get("device_id").getAsString());
    }
}

/*
 * Checks that the launcher entry of the app's package resolves to the login screen, and that this
 * screen comes up with its mail and password fields and a visible mail-login button. AppHost is
 * started before the lookup and stopped at the end.
 */
package app.landenor.landenor_denki_club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherStartsTheLoginForm() throws Exception {
        AppHost.start();
        // The query is narrowed to the app's own package, so the first match can only be one of
        // this app's launcher activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        assertEquals(AccessLoginFirstState.class.getName(), found.get(0).activityInfo.name);

        // setup() drives the activity through create, start and resume, so its layout is inflated
        // before views are looked up.
        AccessLoginFirstState screen = Robolectric.buildActivity(AccessLoginFirstState.class).setup().get();
        EditText mail = screen.findViewById(R.id.editTxtMail);
        EditText password = screen.findViewById(R.id.editTxtPass);
        assertNotNull(mail);
        assertNotNull(password);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnMailLogin).getVisibility());
        AppHost.stop();
    }
}

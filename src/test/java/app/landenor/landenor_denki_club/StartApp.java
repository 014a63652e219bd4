/*
 * Runs the launcher screen once under Robolectric with native graphics, prints every visible text
 * in its window and writes a PNG of the window. AppHost.start comes before the activity is built
 * and AppHost.stop after the file is written, so the screen runs between them.
 */
package app.landenor.landenor_denki_club;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way the launcher does, in its host here (Robolectric), prints the texts on
 * the screen and saves a screenshot; the app talks to the stand-in server. Run: mvn -B test -Dtest=StartApp (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.start();
        AccessLoginFirstState screen = Robolectric.buildActivity(AccessLoginFirstState.class).setup().get();
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(root);

        // The bitmap takes the decor view's current size, so the window must already be laid out
        // by setup(); a zero width or height makes createBitmap throw IllegalArgumentException.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The start.screenshot system property overrides the path; the default is relative to the
        // working directory, so the target folder must exist or the FileOutputStream fails.
        File file = new File(System.getProperty("start.screenshot", "target/start-screen.png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        AppHost.stop();
    }

    /**
     * Depth-first walk that drops a view that is not VISIBLE together with its whole subtree,
     * INVISIBLE and GONE alike; Button and EditText extend TextView, so they are printed too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint in parentheses, so an empty field shows its
            // prompt; with no hint either it prints "(null)".
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

/*
 * Declares an empty activity with no behavior of its own.
 */
package app.landenor.line;

import android.app.Activity;

public class LineActivity extends Activity{
}

/*
 * Runs the app once under Robolectric so its screens can be checked by hand: system properties
 * choose the output folder and an optional input file, the storage permission is granted through
 * the same callback a real user answer reaches, and the run prints either the home screen texts or
 * the conversion result. waitUntilHome is shared with ConvertTest, which calls it after every
 * conversion.
 */
package amazon.video.tomp3.converter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import mp.format.mp.convert.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

// Starts the app in Robolectric, outside the test run:
// mvn -B test -Dtest=StartApp [-Dvideo=PATH] [-Dout=FOLDER]
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String out = System.getProperty("out");
        // The save folder changes only when -Dout is given; otherwise the preference is left as
        // stored.
        if (out != null) PreferenceManager.getDefaultSharedPreferences(app).edit().putString("savedirectory", out).commit();
        Intent intent = new Intent(app, MainActivity.class);
        String video = System.getProperty("video");
        if (video != null) intent.setAction(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(video)), "video/*");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // the app asks for the storage permission and the user grants it
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Answers with the request code and permission list MainActivity used, so it handles the
        // grant as it would after a real dialog.
        activity.onRequestPermissionsResult(MainActivity.MULTIPLE_PERMISSIONS, activity.permissionsList,
                new int[] {PackageManager.PERMISSION_GRANTED});

        if (video == null) {
            print(activity.findViewById(R.id.frame));
        } else {
            waitUntilHome(activity);
            AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println(shadowOf(result).getMessage());
        }
    }

    // runs the main looper until the conversion screen has left the frame
    static void waitUntilHome(Activity activity) throws InterruptedException {
        // At most 12000 rounds of 50 ms, about 10 minutes; the abort button belongs to the
        // conversion screen, so its absence ends the wait, at once if no conversion was showing.
        for (int i = 0; i < 12000 && activity.findViewById(R.id.abortbtn) != null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(View v) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Empty fields print their hint in brackets; buttons are TextViews too, so their
            // labels print, and other views print nothing.
            System.out.println(t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}

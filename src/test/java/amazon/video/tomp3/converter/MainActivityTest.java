/*
 * Drives the home and settings screens, the permission request, the file browser round trip, the
 * bitrate spinner and the rating prompt under Robolectric. Preferences persist between start calls
 * within one test, so launch counts and stored choices build up across the activities a test
 * creates. A picker is tested by taking the intent MainActivity started, building
 * FileBrowserActivity from it, and handing its result intent back with receiveResult, the same
 * path a real return takes.
 */
package amazon.video.tomp3.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.io.File;

import mp.format.mp.convert.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SharedPreferences prefs;
    private File sub;

    @Before
    public void setUp() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Pointing savedirectory at the temporary folder makes it the picker's start folder and
        // the output folder shown in settings.
        prefs.edit().putString("savedirectory", tmp.getRoot().getPath()).commit();
        sub = tmp.newFolder("sub");
        // Created out of order so the browser's sorting shows: the rows become a.mp4, b.mp4, sub/.
        tmp.newFile("b.mp4");
        tmp.newFile("a.mp4");
    }

    static MainActivity start(Intent intent) {
        // Granting before the build lets MainActivity skip the permission request and go straight
        // to home; setup() runs create, start and resume.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void pick(ListView list, int position) {
        // The browser's listener reads only the position, so no row view is needed.
        list.performItemClick(null, position, 0);
    }

    @Test
    public void startShowsHomeAndTheFirstRunNoticeOnce() {
        MainActivity activity = start(null);
        assertNotNull(activity.findViewById(R.id.convbtn));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pls confirm", shadowOf(notice).getTitle());
        // A second start must not show the notice again: the latest dialog is still the first one.
        start(null);
        assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startWithoutThePermissionAsksForItFirst() {
        // Built without the grant, the activity asks for the permission and shows no home screen
        // until the result arrives.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertNull(activity.findViewById(R.id.convbtn));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertNotNull(activity.findViewById(R.id.convbtn));
    }

    @Test
    public void settingsShowTheOutputFolderAndHomeGoesBack() {
        MainActivity activity = start(null);
        activity.findViewById(R.id.settingsbtn).performClick();
        // The output folder field shows the savedirectory preference.
        assertEquals(tmp.getRoot().getPath(), text(activity, R.id.outdir));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.homebtn).getVisibility());
        activity.findViewById(R.id.homebtn).performClick();
        assertNull(activity.findViewById(R.id.outdir));
        assertNotNull(activity.findViewById(R.id.convbtn));
    }

    @Test
    public void pickingAVideoShowsItsName() {
        MainActivity activity = start(null);
        activity.findViewById(R.id.selectbtn).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("ua.com.vassiliev.androidfilebrowser.SELECT_FILE_ACTION", picker.getAction());
        assertEquals(tmp.getRoot().getPath(), picker.getStringExtra("ua.com.vassiliev.androidfilebrowser.directoryPath"));

        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, picker).setup().get();
        ListView list = browser.findViewById(R.id.fileListView);
        // Row 2 is the folder, marked by its trailing slash.
        assertEquals("sub/", list.getAdapter().getItem(2));
        pick(list, 2);
        assertEquals(sub.getPath(), text(browser, R.id.currentDirectoryTextView));
        browser.findViewById(R.id.upDirectoryButton).performClick();
        assertEquals(tmp.getRoot().getPath(), text(browser, R.id.currentDirectoryTextView));
        // Row 0 is a.mp4, a file, so the browser finishes with its path under filePathRet.
        pick(list, 0);

        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        // The field shows the name without its folder.
        assertEquals("a.mp4", text(activity, R.id.fileconvfield));
    }

    @Test
    public void pickingTheOutputFolderStoresIt() {
        MainActivity activity = start(null);
        activity.findViewById(R.id.settingsbtn).performClick();
        activity.findViewById(R.id.stnselectbtn).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("ua.com.vassiliev.androidfilebrowser.SELECT_DIRECTORY_ACTION", picker.getAction());

        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, picker).setup().get();
        ListView list = browser.findViewById(R.id.fileListView);
        // In directory mode the two files are left out, leaving only sub.
        assertEquals(1, list.getCount());
        pick(list, 0);
        // Tapping sub opened it, so the select button returns sub itself.
        browser.findViewById(R.id.selectCurrentDirectoryButton).performClick();

        shadowOf(activity).receiveResult(picker, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        assertEquals(sub.getPath(), text(activity, R.id.outdir));
        assertEquals(sub.getPath(), prefs.getString("savedirectory", null));
    }

    @Test
    public void bitrateIsStoredAndShownOnTheNextStart() {
        MainActivity activity = start(null);
        activity.findViewById(R.id.settingsbtn).performClick();
        Spinner spinner = activity.findViewById(R.id.spinner1);
        SpinnerAdapter adapter = spinner.getAdapter();
        // Row 0 is the placeholder with its text and cannot be chosen; row 3 is the wrapped
        // adapter's row 2.
        assertEquals("Same as source", ((TextView) adapter.getView(0, null, spinner)).getText().toString());
        assertFalse(((NothingSelectedSpinnerAdapter) adapter).isEnabled(0));
        assertEquals("128 Kbit/s", adapter.getItem(3));

        spinner.setSelection(3);
        // Idling the main looper lets the spinner deliver its selection callback, which stores the
        // value without its unit.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("128", prefs.getString("kbit", null));

        activity = start(null);
        activity.findViewById(R.id.settingsbtn).performClick();
        spinner = activity.findViewById(R.id.spinner1);
        // On the next start the placeholder row shows the stored bitrate instead of Same as
        // source.
        assertEquals("128 Kbit/s", ((TextView) spinner.getAdapter().getView(0, null, spinner)).getText().toString());
    }

    @Test
    public void ratingIsAskedOnceTheThresholdsAreMetUntilNoThanks() {
        start(null);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // Seven starts reach the count threshold, but the first start was moments ago, so no
        // rating dialog appears yet.
        for (int i = 1; i < 7; i++) start(null);
        assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());

        SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
        // Moving the first start 4 days back passes the 3-day threshold, so the eighth start asks.
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
        start(null);
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(notice, rating);
        assertEquals("Rate Video to MP3", shadowOf(rating).getTitle());

        // No stores dontshowagain, so the next start shows nothing new.
        rating.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        start(null);
        assertSame(rating, ShadowAlertDialog.getLatestAlertDialog());

        // Rate on a device without an app store
        rater.edit().putBoolean("dontshowagain", false).commit();
        start(null);
        rating = ShadowAlertDialog.getLatestAlertDialog();
        // Robolectric then makes startActivity throw when no activity matches, as on a device
        // without a store app; Rate must still stop the prompt.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        start(null);
        assertSame(rating, ShadowAlertDialog.getLatestAlertDialog());
    }
}

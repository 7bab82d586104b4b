/*
 * Counts app starts in the private "apprater" preferences and, once the start count and the days
 * since the first start both reach their thresholds, shows a rating dialog on every start until
 * the user taps Rate or No, which set "dontshowagain"; app_launched checks that flag before
 * counting anything.
 */
package amazon.video.tomp3.converter;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import mp.format.mp.convert.R;

// Asks the user to rate the app once it has been started often enough over enough days.
public class AppRater {

    private final static int DAYS_UNTIL_PROMPT = 3;
    private final static int LAUNCHES_UNTIL_PROMPT = 7;

    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) return;

        long launch_count = prefs.getLong("launch_count", 0) + 1;
        long date_firstlaunch = prefs.getLong("date_firstlaunch", 0);
        // A stored 0 means no start was recorded yet, so the first start stamps the current time
        // and later starts keep that stamp.
        if (date_firstlaunch == 0) date_firstlaunch = System.currentTimeMillis();
        prefs.edit().putLong("launch_count", launch_count).putLong("date_firstlaunch", date_firstlaunch).commit();

        // Example: the seventh start within the first day still waits; the day threshold is 3 *
        // 24L * 60 * 60 * 1000 = 259,200,000 ms, kept in long arithmetic by the L.
        if (launch_count >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= date_firstlaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        String app_name = context.getString(R.string.app_name);
        // The Remind button has no listener, so it only closes the dialog, stores nothing, and the
        // next start asks again.
        new AlertDialog.Builder(context)
                .setTitle(String.format(context.getString(R.string.plsrate), app_name))
                .setMessage(String.format(context.getString(R.string.ifyouenjoy), app_name))
                .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // With no app for the store URI the exception is dropped and the flag
                            // below is still set, so prompting ends either way.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (ActivityNotFoundException ignored) {
                        }
                        prefs.edit().putBoolean("dontshowagain", true).commit();
                    }
                })
                .setNeutralButton(R.string.remind, null)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("dontshowagain", true).commit();
                    }
                })
                .show();
    }
}

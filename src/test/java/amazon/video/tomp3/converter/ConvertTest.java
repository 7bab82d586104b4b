/*
 * Runs real conversions under Robolectric: each test writes an input file into a temporary folder,
 * opens it through the file picker result or a VIEW intent, polls the main looper with
 * waitUntilHome until the conversion screen has gone, then reads the result dialog and the MP3
 * written beside the input. setUp points the "savedirectory" preference at that same temporary
 * folder, so every output lands at a known path, and MainActivityTest.start grants the storage
 * permission before the activity is built.
 */
package amazon.video.tomp3.converter;

import static amazon.video.tomp3.converter.MainActivityTest.start;
import static amazon.video.tomp3.converter.StartApp.waitUntilHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import mp.format.mp.convert.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConvertTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("savedirectory", tmp.getRoot().getPath()).commit();
    }

    // a WAV file of a 440 Hz tone, 44.1 kHz, 16 bit, mono
    private File wav(String name, int seconds) throws IOException {
        // Example: 20 seconds gives 882,000 samples, 1,764,000 data bytes and a 1,764,044-byte
        // file with the 44-byte header.
        int samples = 44100 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts the file minus its first 8 bytes; the byte rate is 44100 * 2 and
        // the block align 2 for one 16-bit channel.
        b.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * samples);
        // Amplitude 8000 stays well inside the 16-bit range of ±32767.
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100)));
        File f = tmp.newFile(name);
        Files.write(f.toPath(), b.array());
        return f;
    }

    private static MainActivity openWith(File video) {
        return start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(video), "video/*"));
    }

    private static String resultMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void waitForProgress(ProgressBar bar) throws InterruptedException {
        // Gives the conversion up to 200 rounds of 10 ms, about 2 s, to report progress; idling
        // the looper lets its posted updates reach the bar.
        for (int i = 0; i < 200 && bar.getProgress() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void convertWritesTheMp3AndShowsProgress() throws Exception {
        File video = wav("clip.wav", 20);
        MainActivity activity = start(null);
        activity.findViewById(R.id.convbtn).performClick();
        // With no file chosen the convert button shows a toast instead of starting.
        assertEquals("No file selected", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.selectbtn).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("ua.com.vassiliev.androidfilebrowser.filePathRet", video.getPath()));
        activity.findViewById(R.id.convbtn).performClick();

        File mp3 = new File(tmp.getRoot(), "clip.mp3");
        ProgressBar bar = activity.findViewById(R.id.progconv);
        // Right after the tap the conversion screen shows 0% and the output path: the input's base
        // name with .mp3, in the save folder.
        assertEquals("0%", ((TextView) activity.findViewById(R.id.percview)).getText().toString());
        assertEquals("Saving to " + mp3.getPath(), ((TextView) activity.findViewById(R.id.savetoview)).getText().toString());
        waitUntilHome(activity);

        assertTrue(bar.getProgress() > 0);
        assertEquals(activity.getString(R.string.convsuccess, mp3.getPath()), resultMessage());
        // Finding convbtn again shows the home screen has replaced the conversion screen.
        assertNotNull(activity.findViewById(R.id.convbtn));
        byte[] head = new byte[3];
        try (FileInputStream in = new FileInputStream(mp3)) {
            in.read(head);
        }
        // An MP3 that begins with an ID3v2 tag starts with these three bytes.
        assertEquals("ID3", new String(head));
        // 128 kbit/s, the default
        assertTrue(Math.abs(mp3.length() - 20 * 128000 / 8) < 20000);
    }

    @Test
    public void sameAsSourceTakesTheSourceBitrateWithinMp3s() throws Exception {
        prefs.edit().putString("kbit", "0").commit();
        // "0" is the stored kbit value for Same as source.
        waitUntilHome(openWith(wav("clip.wav", 10)));
        // the WAV has 705.6 kbit/s: MP3 takes at most 320
        assertTrue(Math.abs(new File(tmp.getRoot(), "clip.mp3").length() - 10 * 320000 / 8) < 20000);
    }

    @Test
    public void fileThatIsNotMediaCantBeOpened() throws Exception {
        // A text file with a video extension must still be refused.
        File text = tmp.newFile("notes.mp4");
        Files.write(text.toPath(), "not a video".getBytes());
        MainActivity activity = openWith(text);
        waitUntilHome(activity);
        assertEquals(activity.getString(R.string.cantopenfile, text.getPath()), resultMessage());
    }

    @Test
    public void abortStopsTheConversion() throws Exception {
        // 120 seconds keeps the conversion running long enough to abort it midway.
        File video = wav("long.wav", 120);
        MainActivity activity = openWith(video);
        waitForProgress((ProgressBar) activity.findViewById(R.id.progconv));
        activity.findViewById(R.id.abortbtn).performClick();
        // tapped again before the screen changes
        activity.findViewById(R.id.abortbtn).performClick();
        // The second tap must not fail; once the looper runs, the home screen has replaced the
        // abort button.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.abortbtn));

        // back during a conversion asks, and Yes aborts it
        activity.findViewById(R.id.convbtn).performClick();
        waitForProgress((ProgressBar) activity.findViewById(R.id.progconv));
        activity.onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.doyouwantquit), shadowOf(quit).getMessage().toString());
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntilHome(activity);
        assertNotNull(activity.findViewById(R.id.convbtn));
        // No result dialog follows an aborted conversion: the quit question is still the latest
        // dialog.
        assertSame(quit, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void openingAVideoWithTheAppConvertsIt() throws Exception {
        File video = wav("clip.wav", 2);
        MainActivity activity = openWith(video);
        waitUntilHome(activity);
        // Opening the file through the intent fills the file field and starts converting without a
        // tap.
        assertEquals("clip.wav", ((TextView) activity.findViewById(R.id.fileconvfield)).getText().toString());
        assertEquals(activity.getString(R.string.convsuccess, new File(tmp.getRoot(), "clip.mp3").getPath()), resultMessage());

        // a name without an extension
        activity = openWith(wav("clip", 2));
        // Without an extension .mp3 is appended to the whole name, so the output path matches the
        // first run.
        waitUntilHome(activity);
        assertEquals(activity.getString(R.string.convsuccess, new File(tmp.getRoot(), "clip.mp3").getPath()), resultMessage());
    }
}

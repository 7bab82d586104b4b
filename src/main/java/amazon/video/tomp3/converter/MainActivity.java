/*
 * Lets the user pick a video file, converts its audio to MP3 through ConverterBackend on a worker
 * thread, and shows progress, a remaining-time estimate and the result. onCreate loads the ads and
 * checks the storage permission, then init inflates the home, settings and conversion views, which
 * are swapped in and out of one FrameLayout. One click listener routes every button by view id,
 * and the convert path ends in runencoding, which builds the output path and starts the worker
 * thread. Converter progress callbacks and worker results come back as Handler messages, so all
 * view changes happen on the main thread. The selected file path and the estimator fields are
 * shared between the click handler, runencoding and the Handler.
 */
package amazon.video.tomp3.converter;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import mp.format.mp.convert.R;

import tmn.mp3converter.ConverterBackend;

public class MainActivity extends Activity  {

private AdView mAdView;
    /**
     * Request code for the storage permission request; it is matched only in
     * onRequestPermissionsResult, so sharing the value 1 with the directory picker code does not
     * clash.
     */
    public static final int MULTIPLE_PERMISSIONS = 1;
    private InterstitialAd mInterstitialAd;
    /**
     * The Handler below handles PROGRESSMESSAGE, CONVFINISH, DISPLAYDIMMINGON and
     * DISPLAYDIMMINGOFF, so their values must stay distinct.
     */
    protected static final int NOTIFICATIONUSER = 8;
    protected static final int DISPLAYDIMMINGON = 10;
    protected static final int DISPLAYDIMMINGOFF = 15;
    protected static final int CONVFINISH  = 5;
    private static final int PROGRESSMESSAGE = 3;
    private FrameLayout frame;
    private ImageButton homebtn;
    private boolean is_settings;
    private String file_conv;
    private String file_select;
    private String directory_select;
    private String settings_file;
    /**
     * Request codes passed to startActivityForResult and compared in onActivityResult to tell a
     * directory pick from a file pick.
     */
    private final int REQUEST_CODE_PICK_DIR = 1;
    private final int REQUEST_CODE_PICK_FILE = 2;
    private final int REQUEST_INVITE = 3;
    private View home;
    private View convdisplay;
    private View settings;
   
    private Thread threadconv;
    private ConverterBackend conv = new ConverterBackend();
    private String last_file_dir;
    private ImageButton setting_btn;
    final Activity activityForButton = this;
    private ImageButton appinvitebtn;

    private long lmin;
    private boolean lmin_set;

    Dialog dialog;

    private HashMap mTrackers = new HashMap<>();

    /**
     * Carries one converter progress value from the worker thread to the Handler; the Handler
     * treats it as a fraction where 1 means finished.
     */
    private class ProgressMessage {
        public float progress;
    }
    private boolean init_str = false;


    /**
     * Scans the running processes for one whose name equals this package and whose importance is
     * foreground; a null process list counts as not in the foreground.
     */
    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    BroadcastReceiver mDeepLinkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    private void processReferralIntent(Intent intent) {
    }

    /**
     * Handler is created while the activity is constructed on the main thread, so its messages run
     * there and may touch views even when they are sent from the conversion thread.
     */
    private Handler MessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Progress update: refreshes the bar, the percentage text and, every sixteenth
            // estimate, the remaining-time text.
            if (msg.what == MainActivity.PROGRESSMESSAGE){
                ProgressMessage curm = (ProgressMessage) msg.obj;
                int min,sec;
                TextView per = (TextView) convdisplay.findViewById(R.id.percview);
                ProgressBar pb = (ProgressBar) convdisplay.findViewById(R.id.progconv);

                TextView t = (TextView) convdisplay.findViewById(R.id.timeremaining);
                // Updates alternate between the two branches: one records a start time, the next
                // measures against it and clears milli again, so an estimate is made on every
                // second progress message.
                if(milli == 0){
                    milli = System.currentTimeMillis();

                } else {
                    // estimate the remaining time and average it over 16 updates
                    float w = 1000.0f / ((int)(System.currentTimeMillis() - milli));
                    float diff = curm.progress - t_progress;
                    // Remaining seconds are the unfinished fraction over the rate. Example: 500 ms
                    // elapsed gives w = 2; progress going from 0.40 to 0.42 gives diff 0.02 and a
                    // rate of 0.04 per second; 0.58 / 0.04 = 14.5, which rounds to 15, so min 0
                    // and sec 15.
                    int ret = Math.round((1 - curm.progress) / (w * diff));
                    min = ret / 60;
                    sec = ret % 60;
                    total_sec = total_sec + sec;
                    total_min = total_min + min;
                    // times_avg counts 0 through 15, so sixteen estimates are summed before a
                    // display; minutes and seconds are summed and averaged separately.
                    if(times_avg == 15){
                        if(!init_str){
                            init_str = true;
                            // The six format strings are read from resources once per activity
                            // instance, on the first display.
                            timeformats[0] = getString(R.string.formatminssecs);
                            timeformats[1] = getString(R.string.formatminsecs);
                            timeformats[2] = getString(R.string.formatminssec);
                            timeformats[3] = getString(R.string.formatminsec);
                            timeformats[4] = getString(R.string.formatsecs);
                            timeformats[5] = getString(R.string.formatsec);
                        }
                        sec = (int)(total_sec/16);
                        min = (int)(total_min/16);
                        // The format is chosen by plural or singular minutes and seconds; with min
                        // 0 only seconds are shown, for example an average of 15 s uses the plural
                        // seconds format.
                        if(min == 0){
                            if(sec > 1) t.setText(String.format(timeformats[4],sec));
                            else t.setText(String.format(timeformats[5],sec));
                        }else{
                            if (min > 1){
                                if(sec > 1) t.setText(String.format(timeformats[0],min,sec));
                                else t.setText(String.format(timeformats[2],min,sec));
                            }
                            else {
                                if(sec > 1) t.setText(String.format(timeformats[1],min,sec));
                                else t.setText(String.format(timeformats[3],min,sec));
                            }
                        }
                        times_avg = 0;
                        total_sec = 0;
                        total_min = 0;
                    }else times_avg++;

                    milli = 0;
                }
                // The previous progress is kept on every message, so the next estimate measures
                // the progress made since this one.
                t_progress = curm.progress;


                // The text colour changes once at 50 percent; set_color is cleared again by the
                // convert click, which also resets the colour to white.
                if((int)(curm.progress * 100) >= 50 && !set_color){
                    per.setTextColor(Color.rgb(20,20,20));
                    set_color = true;
                }


                // The percentage is truncated, not rounded: 0.999 shows as 99.
                pb.setProgress((int)(curm.progress * 100));
                per.setText(String.format("%d%%",((int)(curm.progress * 100))));

            }else if(msg.what == MainActivity.CONVFINISH  ){
                setting_btn.setEnabled(true);
                frame.removeAllViews();
                frame.addView(home);
            }
            else if (msg.what == MainActivity.DISPLAYDIMMINGON){
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else if (msg.what == MainActivity.DISPLAYDIMMINGOFF){
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    };
    /**
     * Shared listener for every button and for the file name field; it picks the action by view
     * id.
     */
    View.OnClickListener clicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each click, whatever the button, first gets a chance to show an interstitial ad.
            showAd();
            if (v.getId() ==  R.id.homebtn) {
                frame.removeAllViews();
                frame.addView(home);
                homebtn.setVisibility(View.GONE);
                setting_btn.setEnabled(true);
            } else if (v.getId() == R.id.stnselectbtn) {
                is_settings = true;
                EditText et = (EditText) settings.findViewById(R.id.outdir);
                Intent intent
                        = new Intent
                        ("ua.com.vassiliev.androidfilebrowser.SELECT_DIRECTORY_ACTION", null, activityForButton, FileBrowserActivity.class);
                // The file browser starts at the directory currently typed in the output directory
                // field.
                intent.putExtra("ua.com.vassiliev.androidfilebrowser.directoryPath", et.getText().toString());

                startActivityForResult(intent, REQUEST_CODE_PICK_DIR);
            } else if (v.getId() == R.id.settingsbtn) {
                frame.removeAllViews();
                frame.addView(settings);
                homebtn.setVisibility(View.VISIBLE);
                setting_btn.setEnabled(false);
            } else if (v.getId() == R.id.abortbtn) {
                if (threadconv != null && threadconv.isAlive()) {

                    conv.doAbort();
                    try {
                        Thread.sleep(150);
                    } catch (InterruptedException ignored) {
                    }
                    threadconv = null;

                }
                MessageHandler.sendEmptyMessage(MainActivity.CONVFINISH );
            } else if (v.getId() == R.id.convbtn) {
                // The button is shown pressed for 80 ms, sleeping on the main thread, before the
                // checks run.
                v.setPressed(true);

                try {
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                v.setPressed(false);


                if (file_conv == null || file_conv.length() == 0) {
                    Toast.makeText(MainActivity.this, "No file selected", Toast.LENGTH_LONG).show();
                } else {
                    File f = new File(file_conv);
                    // A path that no longer exists is ignored without a message, and the home view
                    // stays.
                    if (!f.exists()) return;

                    frame.removeAllViews();
                    frame.addView(convdisplay);

                    ((TextView) convdisplay.findViewById(R.id.timeremaining)).setText(R.string.unknown);
                    ((TextView) convdisplay.findViewById(R.id.timeremaining)).getBackground().setAlpha(160);
                    ((ProgressBar) convdisplay.findViewById(R.id.progconv)).setProgress(0);
                    ((Button) convdisplay.findViewById(R.id.abortbtn)).setEnabled(true);
                    ((TextView) convdisplay.findViewById(R.id.percview)).setText("0%");
                    TextView t =(TextView) convdisplay.findViewById(R.id.percview);
                    t.setTextColor(Color.WHITE);
                    set_color = false;

                    // The settings button is disabled only after the worker has been started;
                    // CONVFINISH enables it again.
                    runencoding();
                    setting_btn.setEnabled(false);




                }
            } else {
                // Any other id, such as the select button, the read-only file name field or the
                // invite button, opens the file browser to pick a source file.
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                String defaultdir;

                Intent intent
                        = new Intent
                        ("ua.com.vassiliev.androidfilebrowser.SELECT_FILE_ACTION", null, activityForButton, FileBrowserActivity.class);
                // The picker starts in the directory of the last chosen file, or else in the saved
                // output directory, or else the Movies folder on external storage.
                if (last_file_dir == null)
                    defaultdir = sharedPref.getString("savedirectory", new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES).getPath());
                else defaultdir = last_file_dir;
                intent.putExtra("ua.com.vassiliev.androidfilebrowser.directoryPath", defaultdir);

                startActivityForResult(intent, REQUEST_CODE_PICK_FILE);
            }
        }
    };

    /**
     * Handles the file browser results; a cancelled pick, or any result other than RESULT_OK,
     * leaves all state as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity.RESULT_OK is an int = -1
        if (requestCode == REQUEST_CODE_PICK_DIR) {
            if (resultCode == Activity.RESULT_OK) {
                String folderPath1 = data.getStringExtra("ua.com.vassiliev.androidfilebrowser.directoryPathRet");
                // is_settings stays true once set, so later directory picks also go to the saved
                // output directory.
                if (is_settings) {
                    settings_file = folderPath1;
                    EditText et = (EditText) settings.findViewById(R.id.outdir);
                    et.setText(settings_file);
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                    // commit writes the preference synchronously, so runencoding reads the new
                    // directory on the next conversion.
                    sharedPreferences.edit().putString("savedirectory", settings_file).commit();
                } else directory_select = folderPath1;
            }
        } else if (requestCode == REQUEST_CODE_PICK_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                String filePath = data.getStringExtra("ua.com.vassiliev.androidfilebrowser.filePathRet");
                // The picked path becomes the conversion source. The field shows only the part
                // after the last slash, and the part before it becomes the picker's next starting
                // directory; a path without a slash updates neither.
                file_select = filePath;
                file_conv = file_select;
                int filedirpos = filePath.lastIndexOf('/');
                if (filedirpos != -1) {
                    EditText et = (EditText) findViewById(R.id.fileconvfield);
                    et.setText(filePath.substring(filedirpos + 1));
                    last_file_dir = filePath.substring(0, filedirpos);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        // While a conversion runs, Back asks for confirmation; Yes only aborts the conversion, and
        // the activity stays open until Back is pressed again.
        if (conv.isConvertingProgress()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.quit);
            builder.setMessage(R.string.doyouwantquit);

            String positiveText = getString(android.R.string.yes);
            builder.setPositiveButton(positiveText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                    // positive button logic
                            conv.doAbort();
                }
            });


            String negativeText = getString(android.R.string.cancel);
            builder.setNegativeButton(negativeText, null);

            AlertDialog dialog = builder.create();
            dialog.show(); //show our dialog box

        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    public void onConnected(Bundle connectionHint) {}
    public void onConnectionSuspended(int cause) {}
    /**
     * The title bar must be removed before setContentView. On Android M and later, init waits
     * until the storage permission is granted; older versions grant it at install.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        // Load an ad into the AdMob banner view.
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean retVal = checkPermissions();
            if(retVal)
                init();
        }else{
            init();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    String[] permissionsList = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Collects every listed permission that is not yet granted and requests all of them in one
     * call; it returns true only when nothing needed asking.
     */
    private boolean checkPermissions() {
        int result;
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p:permissionsList) {
            result = ContextCompat.checkSelfPermission(this,p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),MULTIPLE_PERMISSIONS );
            return false;
        }
        return true;
    }
    /**
     * init runs here only when the first result is a grant; a denial leaves the activity without
     * its views being set up.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grant_results) {
        switch (requestCode){
            case MULTIPLE_PERMISSIONS:{
                if (grant_results.length > 0 && grant_results[0] == PackageManager.PERMISSION_GRANTED) {
                    init();
                }else {
                    String localpermissions = "";
                    for (String per : permissionsList){
                        localpermissions += "\n" + per;
                    }
                }
                return;
            }
        }
    }


    /**
     * Sets up all of the UI and the converter callback; it must run before any click or Handler
     * message, because those use the views assigned here.
     */
    public void init(){


        AppRater.app_launched(this);

        SharedPreferences settings = getSharedPreferences("MyPrefsFile",MODE_PRIVATE);

        // The notice about unsupported formats is shown once, tracked by a flag in a private
        // preferences file separate from the default preferences.
        if (settings.getBoolean("my_first_time",true)) {
            final AlertDialog alertDialog =
                    new AlertDialog.Builder(this)
                            .create();
            alertDialog.setTitle("Pls confirm");
            alertDialog.setMessage("Please understand that there so many video formats out there so this app may give error for small percentage of videos.");
            alertDialog.setIcon(R.drawable.ic_launcher);
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            settings.edit().putBoolean("my_first_time",false).commit();
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);


        // The three screens are inflated once and kept, so their text and listeners stay set while
        // they are swapped in and out of the frame.
        home = getLayoutInflater().inflate(R.layout.activity_home,null);
        this.settings =  getLayoutInflater().inflate(R.layout.settings_layout,null);
        convdisplay = getLayoutInflater().inflate(R.layout.activity_convert,null);
        frame = (FrameLayout) findViewById(R.id.frame);
        frame.removeAllViews();
        frame.addView(home);

        homebtn = (ImageButton) findViewById(R.id.homebtn);
        homebtn.setVisibility(View.GONE);
        ((TextView) convdisplay.findViewById(R.id.timeremaining_t)).getBackground().setAlpha(160);


        is_settings = false;
        file_conv = null;
        last_file_dir = null;
        // The output directory defaults to the Music folder on external storage until the user
        // saves another one.
        settings_file = sharedPreferences.getString("savedirectory",new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC).getPath());

        ((EditText) this.settings.findViewById(R.id.outdir)).setText(sharedPreferences.getString("savedirectory",new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC).getPath()));




        ((Button)home.findViewById(R.id.selectbtn)).setOnClickListener(clicklistener);
        ((Button)home.findViewById(R.id.convbtn)).setOnClickListener(clicklistener);
        ((Button)this.settings.findViewById(R.id.stnselectbtn)).setOnClickListener(clicklistener);
        homebtn.setOnClickListener(clicklistener);
        ((EditText)home.findViewById(R.id.fileconvfield)).setKeyListener(null);
        ((EditText)home.findViewById(R.id.fileconvfield)).setOnClickListener(clicklistener);
        ((Button) convdisplay.findViewById(R.id.abortbtn)).setOnClickListener(clicklistener);

        setting_btn = (ImageButton) findViewById(R.id.settingsbtn);
        setting_btn.setOnClickListener(clicklistener);
        appinvitebtn = (ImageButton) findViewById(R.id.appinvitebtn);
        appinvitebtn.setOnClickListener(clicklistener);



        Spinner spinner = (Spinner) this.settings.findViewById(R.id.spinner1);

        List<String> list = new ArrayList<String>();

        list.add("Same as source");
        list.add("64 Kbit/s");
        list.add("128 Kbit/s");
        list.add("256 Kbit/s");



        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_layout, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        // The saved bitrate string becomes the spinner's initial label; for example "128" gives
        // "128 Kbit/s", and "0" is shown as "Same as source".
        String myString = String.format("%s Kbit/s", sharedPreferences.getString("kbit","0"));

        if (myString.equals("0 Kbit/s")) myString = "Same as source";

        spinner.setAdapter(new NothingSelectedSpinnerAdapter(adapter, R.layout.nothingsetlayout, R.layout.nothingsetlayoutdropdown, myString, getApplicationContext()));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // Positions 1 to 4 store the bitrate strings "0", "64", "128" and "256"; any other
                // position leaves the preference unchanged.
                if(pos == 1) sharedPreferences.edit().putString("kbit","0").commit();
                else if(pos == 2) sharedPreferences.edit().putString("kbit","64").commit();
                else if(pos == 3) sharedPreferences.edit().putString("kbit","128").commit();
                else if(pos == 4) sharedPreferences.edit().putString("kbit","256").commit();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });


        // Progress from the converter is wrapped in a message and posted, so the Handler applies
        // it on the main thread.
        conv.setUpdateHandler(new ConverterBackend.updatehandle() {
            @Override
            public void progress(float progres) {

                Message msg = Message.obtain(MessageHandler, MainActivity.PROGRESSMESSAGE);
                ProgressMessage m = new ProgressMessage();
                m.progress = progres;
                msg.obj = m;
                MessageHandler.sendMessage(msg);
            }
        });

        //---get the intent that started this activity---
        Intent intent = getIntent();

        // Handle a file opened with this app
        if(intent != null) {
            // When the activity is started with a MIME-typed intent, the data path is taken as the
            // source file and conversion starts at once by simulating a convert click.
            String type = intent.getType();
            if ((type != null) && (type.length() > 0)) {
                String sharedText = intent.getData().getPath();
                Log.e("e", "Revied Text: " + sharedText);
                if ((sharedText != null) && (sharedText.length() > 0)) {

                    file_select = sharedText;
                    file_conv = file_select;
                    int filedirpos = file_select.lastIndexOf('/');
                    if (filedirpos != -1) {
                        EditText et = (EditText) findViewById(R.id.fileconvfield);
                        et.setText(file_select.substring(filedirpos + 1));
                        last_file_dir = file_select.substring(0, filedirpos);
                    }
                    clicklistener.onClick(findViewById(R.id.convbtn));
                }
            }
        }

    }

    /**
     * A conversion still running when the activity is destroyed is asked to abort.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        if(threadconv != null && threadconv.isAlive() ) {conv.doAbort();}
    }
    /**
     * nextInt(100) returns 0 to 99, so 20 of the 100 values show the interstitial, about one click
     * in five; loading starts again right away for the next showing.
     */
    private void showAd(){
        Random random = new Random();
        int prob = random.nextInt(100);
        if(prob < 20){
            mInterstitialAd.show();
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }
    private long total_sec = 0;
    private long total_min = 0;
    private long milli = 0;
    private long times_avg = 0;
    private boolean set_color = false;
    private float t_progress = 0;
    private String[] timeformats = new String[6];
    /**
     * Starts a conversion of file_conv and must run on the main thread, since it creates a Handler
     * and sets views. An interstitial is scheduled 2 seconds after the start.
     */
    public void runencoding(){
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mInterstitialAd.show();
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        }, 2000);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Both positions are of the last dot and the last slash, so dots in directory names do not
        // count as the extension.
        int lastdotpos = file_conv.lastIndexOf('.');
        int filedirpos = file_conv.lastIndexOf('/');
        String outfile = null;

        String directory_set = sharedPreferences.getString("savedirectory",new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC).getPath());

        File directory = new File(directory_set);

        // A saved output directory that no longer exists falls back to the root of external
        // storage.
        if (!directory.exists()) {
            directory_set = Environment.getExternalStorageDirectory().getPath();
        }

        // A trailing slash is ensured so the file name can be appended directly.
        if(!directory_set.endsWith("/")) directory_set = directory_set + "/";


        // The extension is dropped only when a dot comes after the last slash and leaves a
        // non-empty name. Example: "/sdcard/Movies/clip.mp4" has the slash at 14 and the dot at
        // 19, so the base is "clip". For "/x/.mp4" the name before the dot is empty, so ".mp4" is
        // kept and the output is ".mp4.mp3".
        if(filedirpos < lastdotpos && lastdotpos != -1 && filedirpos != -1 && file_conv.substring(filedirpos + 1,lastdotpos) != null && file_conv.substring(filedirpos + 1,lastdotpos).length() > 0 )
            outfile =  directory_set + file_conv.substring(filedirpos + 1,lastdotpos);
        else  outfile = directory_set  + file_conv.substring(filedirpos + 1);

        // The estimator state is reset so that times from a previous run do not enter the first
        // averages.
        total_sec = 0;
        total_min = 0;
        milli = 0;
        times_avg = 0;
        t_progress = 0;
        lmin = 0;
        lmin_set = false;


        final String outfile_final = outfile;
        threadconv = new Thread(new Runnable() {
            @Override
            public void run() {
                MessageHandler.sendEmptyMessage(MainActivity.DISPLAYDIMMINGOFF);
                PowerManager.WakeLock wakeLock = null;
                // Only versions below HONEYCOMB_MR2 also take a screen wake lock, and it is
                // released after convert returns.
                if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "VideoToMp3WakeLock");
                    wakeLock.acquire();
                }


                int ret;
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                // convert blocks this thread until it finishes or is aborted; the bitrate
                // preference defaults to "128" here when it was never saved.
                ret = conv.convert(file_conv,outfile_final + ".mp3",Integer.parseInt(sharedPreferences.getString("kbit","128")));
                if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) wakeLock.release();
                Log.e("e", "ret code: " + Integer.toString(ret));


                String ret_mess = null;
                // Each known negative code selects an error text and 0 selects the success text
                // with the output path; the message is then shown in a dialog.
                switch(ret) {
                    case -1:
                        ret_mess = String.format(getString(R.string.cantopenfile),file_conv);
                        break;
                    case 0:
                        ret_mess = String.format(getString(R.string.convsuccess),outfile_final + ".mp3");

                        break;
                    case -2:
                        ret_mess = getString(R.string.cantreadstreaminfo);
                        break;
                    case -3:
                        ret_mess = getString(R.string.erroropendecoder);
                        break;
                    case -4:
                        ret_mess = getString(R.string.cantfindcodectofile);
                        break;
                    case -5:
                        ret_mess = getString(R.string.cantopenencodercodec);
                        break;
                    case -6:
                        ret_mess = getString(R.string.cantcreatestream);
                        break;
                    case -7:
                        ret_mess = getString(R.string.cantopenoutfile);
                        break;
                    case -8:
                        ret_mess = getString(R.string.cantfinddecoder);
                        break;
                    case -9:
                        ret_mess = getString(R.string.cantfindaudiostream);
                        break;
                    case -10:
                        ret_mess = getString(R.string.cantfindencoder);
                        break;
                    case -11:
                        ret_mess = getString(R.string.cantcreatebuffer);
                        break;
                    case -12:
                        ret_mess = getString(R.string.errorwriteframe);
                        break;
                    case -13:
                        ret_mess = getString(R.string.errorencodeaudio);
                        break;
                    // This case returns before the dialog and before DISPLAYDIMMINGON is sent.
                    case -14:
                    default:
                        // aborted or unknown result: just go back to the home view
                        MessageHandler.sendEmptyMessage(MainActivity.CONVFINISH );
                        return;

                }


                final String finalret_mess = ret_mess;

                // Dialogs must be built on the main thread, so the result is posted there.
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {


                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage(finalret_mess)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {
                                        showAd();
                                    }
                                });
                        // Create the AlertDialog object
                        AlertDialog a = builder.create();
                        // Touching outside the dialog does not close it, so the result has to be
                        // acknowledged with OK, which may show an ad.
                        a.setCanceledOnTouchOutside(false);
                        a.show();

                        // The home view comes back behind the result dialog.
                        MessageHandler.sendEmptyMessage(MainActivity.CONVFINISH );


                    }

                });

                MessageHandler.sendEmptyMessage(MainActivity.DISPLAYDIMMINGON);




            }
        });
        // The thread is started before the save-to text is set, so early progress messages may
        // arrive while this method is still updating the view.
        threadconv.start();

        ((TextView) convdisplay.findViewById(R.id.savetoview)).setText(String.format(getString(R.string.savetodummy),outfile + ".mp3"));

        TextView v = (TextView) convdisplay.findViewById(R.id.savetoview);
        v.getBackground().setAlpha(160);

    }



}

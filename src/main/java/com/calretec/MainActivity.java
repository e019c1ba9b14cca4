/*
 * Serves as a home screen that sends taps on four image tiles and two of three row layouts to
 * other screens, a short message, the store page or a share sheet, while a banner ad loads into
 * the layout. The cut, ringtone-list and record tiles share one gate: from Android 6.0 (API 23)
 * on, the target screen opens only when the app may write system settings, and otherwise the
 * system page that grants that right to this package opens instead. The banner's pause, resume and
 * destroy calls follow the activity lifecycle. A private helper can join two files byte by byte
 * into a third.
 */
package com.calretec;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity {
    /**
     * Looked up in onCreate, where each tile gets its own click listener.
     */
    ImageView mcut, mrecord, mrings, mmerge;
    MediaRecorder mediaRecorder;
    SequenceInputStream sistream;
    FileInputStream fistream1;
    FileInputStream fistream2;
    FileOutputStream fostream;
    LinearLayout layout_rate, layout_share, layout_subscribe;
    MediaPlayer player;
    private AdView mAdView;
    private boolean isRecording = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mcut = (ImageView) findViewById(R.id.mcut);
        mmerge = (ImageView) findViewById(R.id.mmerge);
        mrecord = (ImageView) findViewById(R.id.mrecord);
        mrings = (ImageView) findViewById(R.id.mrings);
        layout_rate = (LinearLayout) findViewById(R.id.layout_rate);
        layout_share = (LinearLayout) findViewById(R.id.layout_share);
        layout_subscribe = (LinearLayout) findViewById(R.id.layout_subscribe);

        // loadAd runs straight after the lookup, so activity_main must hold a view with this id;
        // the lifecycle methods below check for null, but this line does not.
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        mcut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, RingdroidSelectActivity.class);
                // The action is set on an explicit intent, so the select screen can read it
                // through getIntent().getAction(), while the class still decides which activity
                // starts.
                intent.setAction(Intent.ACTION_GET_CONTENT);

                // Settings.System.canWrite exists only from API 23 (M); on older versions the
                // check is skipped and the intent starts directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    boolean setting_writable = Settings.System.canWrite(MainActivity.this);
                    if (!setting_writable) {

                        // The package: data URI opens this app's own entry on the write-settings
                        // page. The requested screen is not started, so the user has to tap the
                        // tile again after granting.
                        Intent intent11 = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent11.setData(Uri.parse("package:" + MainActivity.this.getPackageName()));
                        intent11.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent11);
                    } else {
                        startActivity(intent);
                    }
                } else {
                    startActivity(intent);
                }
            }
        });

        mmerge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This tile only shows a toast; no screen opens.
                Toast.makeText(MainActivity.this, "Comming Soon!", Toast.LENGTH_SHORT).show();
            }
        });


        mrings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same write-settings gate as the cut tile, leading here to the ringtone list.
                Intent intent = new Intent(MainActivity.this, MyList.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean setting_writable = Settings.System.canWrite(MainActivity.this);
                    if (!setting_writable) {
                        Intent intent1 = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent1.setData(Uri.parse("package:" + MainActivity.this.getPackageName()));
                        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent1);
                    } else {
                        startActivity(intent);
                    }
                } else {
                    startActivity(intent);
                }

            }
        });
        mrecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Recording first needs confirmation in a custom dialog that cannot be cancelled,
                // so only its two buttons close it.
                View view1 = LayoutInflater.from(MainActivity.this).inflate(R.layout.confirm_diaog, null);
                final AlertDialog builder2 = new AlertDialog.Builder(MainActivity.this).create();
                builder2.setView(view1);
                builder2.setCanceledOnTouchOutside(false);
                builder2.setCancelable(false);
                // Window features must be requested before the dialog's content is installed,
                // which happens during show(), so this call has to come first.
                builder2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                builder2.show();
                final Button btnc = (Button) view1.findViewById(R.id.btnc);
                final Button btns = (Button) view1.findViewById(R.id.btns);
                // btnc only closes the dialog; btns closes it and then applies the write-settings
                // gate before opening the recording screen.
                btnc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        builder2.dismiss();
                    }
                });
                btns.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        builder2.dismiss();
                        Intent intent = new Intent(MainActivity.this, MyRecording.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            boolean setting_writable = Settings.System.canWrite(MainActivity.this);
                            if (!setting_writable) {
                                Intent intent1 = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent1.setData(Uri.parse("package:" + MainActivity.this.getPackageName()));
                                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent1);
                            } else {
                                startActivity(intent);
                            }
                        } else {
                            startActivity(intent);
                        }

                    }

                });

            }
        });

        layout_rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A market: URI resolves only when a store app is installed; otherwise
                // ActivityNotFoundException is caught and a toast appears instead of a crash.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, " unable to find market app", Toast.LENGTH_LONG).show();
                }
            }
        });

        layout_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The share text holds the store page address built from the package name; it is
                // logged and then sent as plain text through ACTION_SEND.
                Log.e("share", ": Hey check out my app at: https://play.google.com/store/apps/details?id=" + getPackageName());
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey check out my app at: https://play.google.com/store/apps/details?id=" + getPackageName());
                sendIntent.setType("text/plain");
                // Unlike the rate row, no chooser is used and no exception is caught here.
                startActivity(sendIntent);

            }
        });

    }


    /**
     * Concatenates in1 and then in2 into out: SequenceInputStream reads the first stream to its
     * end and then moves on to the second, and the loop copies one byte per read() until -1. For
     * example, inputs of 1000 and 500 bytes give a 1500-byte out.
     */
    private void mergeSongs(File out, File in1, File in2) {
        try {
            FileInputStream fis1 = new FileInputStream(in1);
            Log.e("fis1", ": " + fis1);
            FileInputStream fis2 = new FileInputStream(in2);
            Log.e("fis2", ": " + fis2);
            SequenceInputStream sis = new SequenceInputStream(fis1, fis2);
            Log.e("sis", ": " + sis.toString());
            // out is created if it is missing; the FileOutputStream below opens it with
            // truncation, so any earlier content is replaced.
            if (!out.exists()) {
                out.createNewFile();
                Log.e("Creted file", ": " + out);
            }
            FileOutputStream fos = new FileOutputStream(out);
            Log.e("fos", ": " + fos);
            int temp;
            // read() returns 0 to 255, or -1 only once both streams are exhausted; write(int)
            // keeps only the low eight bits, so the byte cast does not change the output.
            while ((temp = sis.read()) != -1)
                fos.write((byte) temp);
            fis1.close();
            fis2.close();
            sis.close();
            fos.close();
        } catch (IOException e) {
            // Any IOException from opening, creating, reading or writing is only logged. The
            // caller gets no signal, and out may be left partly written.
            Log.e("Execption", ": " + e);
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // The ad is paused before super.onPause and resumed after super.onResume, so the two calls
        // mirror each other.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /**
     * Called when resuming the activity
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /**
     * Called when destroying the activity
     */
    @Override
    public void onDestroy() {
        // Releases the ad view's resources before the activity is torn down.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    private static final long RECORDER_BPP = 16;
    private static final long RECORDER_SAMPLERATE = 44100;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that views inflated later pick up its font
        // handling; this must happen here, before onCreate inflates the layout.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}

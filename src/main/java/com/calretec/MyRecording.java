/*
 * Records microphone audio to one fixed file, shows a running clock, and on save renames that file
 * to a name the user types before opening RingdroidEditActivity on it. The start button starts the
 * clock and then the recorder. Done stops both, save stops both and asks for a name, and discard
 * stops the recorder and closes the screen. The `mediaRecorder` and `isRecording` fields are
 * shared by these handlers and by `onDestroy`, so the recorder is stopped and released at most
 * once. `onCreate` first launches the editor through `getmyrecording` before it wires up these
 * views.
 */
package com.calretec;

import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MyRecording extends AppCompatActivity {

    MediaRecorder mediaRecorder;
    /**
     * Set true only after `start()` succeeds in `recordAudio`. Every stop path checks it, then
     * releases the recorder, nulls it and clears the flag.
     */
    private boolean isRecording = false;
    public boolean isplay = false;

    ImageView rstart;
    ImageView  rdone;
    ImageView rplay;
    Button rsave;
    Button rdiscard;
    TextView rtime;

    RingdroidSelectActivity ringdroidSelectActivity;

    /**
     * Clock counters shown as minutes, seconds and tenths. `startClock` does not set them back to
     * zero, so a later clock continues from the old values.
     */
    int tenths=0,seconds=0,minutes=0;

    private static final int REQUEST_CODE_CHOOSE_CONTACT = 2;
    private static final int REQUEST_CODE_EDIT = 1;

    Handler handler;
    Timer clockTimer;
    Runnable Update;

    LinearLayout mylt;

    /**
     * Not assigned here, so its default `false` is what gets sent as the `was_get_content_intent`
     * extra.
     */
    private boolean mWasGetContentIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_recording);

        // `getmyrecording` starts the editor and calls `finish()`. `finish()` only asks for the
        // activity to close, so the view setup below still runs.
        getmyrecording();
        rtime = (TextView)findViewById(R.id.rtime);
        rplay = (ImageView)findViewById(R.id.rplay);
        rdone = (ImageView)findViewById(R.id.rdone);
        // Done, save, play and discard stay hidden until start is pressed.
        rdone.setVisibility(View.GONE);
        rstart =(ImageView)findViewById(R.id.rstart);
        rsave = (Button)findViewById(R.id.rsave);
        rsave.setVisibility(View.GONE);
        rplay.setVisibility(View.GONE);
        rdiscard =(Button)findViewById(R.id.rdiscard);
        rdiscard.setVisibility(View.GONE);


        if (isplay){
            mediaRecorder.reset();
        }

        rstart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rsave.setVisibility(View.VISIBLE);
                rdiscard.setVisibility(View.VISIBLE);
                rstart.setVisibility(View.GONE);
                rdone.setVisibility(View.VISIBLE);
                // The clock starts before `recordAudio`, so it runs whether or not the recorder
                // starts. Only the toast tells the two cases apart.
                startClock();

                //To record audio
                try {
                    recordAudio(view);
                    Toast.makeText(MyRecording.this, "Recording Start!", Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    Toast.makeText(MyRecording.this, "Recording Error!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

            }
        });

        rdone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // `purge` drops cancelled tasks from the queue. The `cancel` below stops the timer
                // thread, so the clock display freezes at its last value.
                clockTimer.purge();
                rstart.setVisibility(View.GONE);

                // `stop` is called only while recording is active. Nulling the field afterwards
                // lets `onDestroy` skip the release.
                if (isRecording) {
                    mediaRecorder.stop();
                    mediaRecorder.release();
                    mediaRecorder = null;
                    isRecording = false;
                }

                Toast.makeText(MyRecording.this, "Recording Done!", Toast.LENGTH_SHORT).show();
                clockTimer.cancel();
            }
        });

        rsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The clock stops as soon as save is pressed, before a name is chosen.
                clockTimer.cancel();

                LayoutInflater inflater = LayoutInflater.from(MyRecording.this);
                View viewDialog = inflater.inflate(R.layout.custom_dialog, null);

                final AlertDialog builder = new AlertDialog.Builder(MyRecording.this).create();

                builder.setView(viewDialog);
                builder.setCanceledOnTouchOutside(false);
                // The dialog cannot be closed by touching outside it or pressing back, so only
                // `rbtn` dismisses it.
                builder.setCancelable(false);
                builder.requestWindowFeature(Window.FEATURE_NO_TITLE);

                final EditText rname = (EditText) viewDialog.findViewById(R.id.rname);
                Button rbtn = (Button) viewDialog.findViewById(R.id.rbtn);

                builder.show();

                rbtn.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View view)
                    {
                        // An empty name shows a toast and leaves the dialog open for another try.
                        if (rname.getText().toString().equals("")) {
                            Toast.makeText(MyRecording.this, "Please Give Name to Your File", Toast.LENGTH_SHORT).show();
                        }else {
                            // This is the same fixed path `recordAudio` writes to. The typed name
                            // is used as-is as the new file name in that folder, with no extension
                            // added. For example, "alarm" becomes `.../ringtones/alarm`.
                            File file = new File("/storage/emulated/0/media/audio/ringtones/nimo.mp3");
                            if (!file.renameTo(new File("/storage/emulated/0/media/audio/ringtones/",rname.getText().toString()))) {
                                Toast.makeText(MyRecording.this, "Cannot save " + rname.getText().toString(), Toast.LENGTH_SHORT).show();
                                builder.dismiss();
                                return;
                            }

                            Toast.makeText(MyRecording.this, rname.getText().toString() + " Saved!", Toast.LENGTH_SHORT).show();
                            builder.dismiss();

                            try {

                                String myfile = "/storage/emulated/0/media/audio/ringtones/" + rname.getText().toString();

                                // The plain path string becomes the edit Intent's data URI.
                                // `setClassName` targets the editor activity in this package
                                // directly. The activity then finishes, so the editor's result
                                // does not come back here.
                                Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(myfile));
                                intent.putExtra("was_get_content_intent", mWasGetContentIntent);
                                intent.setClassName(
                                        "com.calretec",
                                        "com.calretec.RingdroidEditActivity");
                                startActivityForResult(intent, REQUEST_CODE_EDIT);
                                builder.dismiss();
                                finish();
                            } catch (
                                    Exception e)
                            {
                                Log.e("Ringdroid", "Couldn't start editor");
                            }


                        }

                    }
                });


                // `builder.show()` does not block, so this runs right after the dialog appears,
                // before `rbtn` is pressed. The recorder is stopped and the file is finalized
                // before any rename happens.
                if (isRecording) {
                    mediaRecorder.stop();
                    mediaRecorder.release();
                    mediaRecorder = null;
                    isRecording = false;
                }
            }
        });

        rdiscard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops the recorder and closes without renaming, so the recording stays under its
                // fixed file name.
                if (isRecording) {
                    mediaRecorder.stop();
                    mediaRecorder.release();
                    mediaRecorder = null;
                    isRecording = false;
                }
                finish();
            }
        });

    }

    /**
     * Sends the string "record" as the edit URI, then finishes this activity.
     */
    private void getmyrecording() {
        try {
            String myfile = "record";

            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(myfile));
            intent.putExtra("was_get_content_intent", mWasGetContentIntent);
            intent.setClassName(
                    "com.calretec",
                    "com.calretec.RingdroidEditActivity");
            startActivityForResult(intent, REQUEST_CODE_EDIT);

            finish();
        } catch (
                Exception e) {
            Log.e("Ringdroid", "Couldn't start editor");
        }
    }

    private void startClock() {

        // The Handler is made on the thread calling `startClock`, here the UI thread from a click.
        // Posting `Update` through it lets `setText` run there rather than on the Timer thread.
        handler = new Handler();

        Update = new Runnable() {
            public void run() {

                // Rollovers are checked before display, and seconds before tenths. Trace: at
                // seconds=59, tenths=10, the display shows "0 : 60 : 0". The next tick resets
                // seconds and shows "1 : 0 : 1".
                if (seconds == 60) {
                    seconds = 0;
                    minutes++;
                }

                if (tenths == 10) {
                    tenths = 0;
                    seconds++;
                }

                rtime.setText(minutes + " : " + seconds + " : " + tenths);
                tenths++;
            }
        };

        clockTimer = new Timer();
        // The first tick comes after 100 ms and then every 100 ms, one tenth per tick.
        clockTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(Update);
            }
        }, 100, 100);
    }


    public void recordAudio(View view) throws IOException {
        try {
            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs this order: source, output format, output file, encoder, then
            // `prepare()` before `start()`.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            // `rsave`'s rename reads from this same path. The content is 3GPP/AMR-NB, whatever the
            // file extension says.
            mediaRecorder.setOutputFile("/storage/emulated/0/media/audio/ringtones/nimo.mp3");
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.prepare();
            mediaRecorder.start();
            isRecording = true;
        }catch (Exception e){
            throw new IOException(e);
        }
    }

    @Override
    protected void onDestroy() {
        // Both objects exist only after start was pressed, hence the null checks. The recorder is
        // released here without calling `stop()`.
        if (clockTimer != null) {
            clockTimer.cancel();
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its fonts to this activity's inflated
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}

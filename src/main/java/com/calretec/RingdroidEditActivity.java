/*
 * Lets the user trim one sound file and save the part as a ringtone. onCreate either decodes the
 * file named by the intent's data through SoundFile (load), or records into the cache directory
 * and loads that file once the user stops (record). load fills Start with 0 and End with the
 * length rounded down. part checks both fields against mSound before play or save uses them. part,
 * play and save read mSound and mFile, which only load sets.
 */
package com.calretec;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Cuts the part of a sound between Start and End (in seconds), plays it and saves it as an .m4a
 * ringtone. Its data is the path of the file to edit, or "record" to record one first.
 */
public class RingdroidEditActivity extends AppCompatActivity {

    /**
     * Folder where saved ringtones go; save creates it when it is missing.
     */
    String MEDIA_PATH = "/storage/emulated/0/media/audio/ringtones/";
    /**
     * The file being edited, set by load only after it decodes; play opens the player on its path.
     */
    File mFile;
    /**
     * Decoded samples of mFile; part bounds End by their length and save cuts from them.
     */
    SoundFile mSound;
    TextView info;
    EditText start, end;
    /**
     * The current part's player; play releases the previous one before making the next, and
     * onDestroy releases it.
     */
    MediaPlayer player;
    /**
     * Non-null only while a recording runs; the Stop handler clears it and onDestroy releases it.
     */
    MediaRecorder mediaRecorder;
    /**
     * Whether the picker that opened this editor was asked for content; if so, save returns the
     * saved file as the activity's result.
     */
    private boolean mWasGetContentIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        info = (TextView) findViewById(R.id.info);
        start = (EditText) findViewById(R.id.start);
        end = (EditText) findViewById(R.id.end);
        // Defaults to false, so an editor opened without the extra finishes after saving and sets
        // no result.
        mWasGetContentIntent = getIntent().getBooleanExtra("was_get_content_intent", false);

        findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double[] part = part();
                if (part != null) {
                    play(part[0], part[1]);
                }
            }
        });
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double[] part = part();
                if (part != null) {
                    save(part[0], part[1]);
                }
            }
        });

        // The intent's data must be set. A URI parsed from a plain path gives back the same
        // string, so that string can serve as a file path.
        String path = getIntent().getData().toString();
        if (path.equals("record")) {
            record();
        } else {
            load(new File(path));
        }
    }

    void load(File file) {
        try {
            mSound = SoundFile.decode(file.getPath());
        } catch (Exception e) {
            Log.e("Ringdroid", "Couldn't read " + file + ": " + e);
            Toast.makeText(this, "Cannot read " + file.getName(), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mFile = file;
        // Rounds down to hundredths: 2.347 s becomes floor(234.7) / 100 = 2.34. Because of this,
        // the default End is never past the real length, so it passes the check in part.
        double length = Math.floor(mSound.seconds() * 100) / 100;
        info.setText(file.getName() + ": " + length + " s");
        start.setText("0");
        end.setText(String.valueOf(length));
    }

    /**
     * Start and End in seconds, or null, after a toast, when they do not make a part of the sound.
     */
    double[] part() {
        double from, to;
        try {
            from = Double.parseDouble(start.getText().toString());
            to = Double.parseDouble(end.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Start and End must be numbers", Toast.LENGTH_SHORT).show();
            return null;
        }
        // Equal values are refused too, so an accepted part always has a positive length.
        if (from >= to) {
            Toast.makeText(this, "Start must be before End", Toast.LENGTH_SHORT).show();
            return null;
        }
        // Compares against the exact decoded length, so the rounded-down End that load sets always
        // passes.
        if (to > mSound.seconds()) {
            Toast.makeText(this, "End is past the length", Toast.LENGTH_SHORT).show();
            return null;
        }
        return new double[]{from, to};
    }

    void play(double from, double to) {
        if (player != null) {
            player.release();
        }
        // MediaPlayer.create returns null instead of throwing when the file cannot be opened. The
        // null is still stored in player, so the delayed pause of an earlier player sees that it
        // has been replaced.
        final MediaPlayer part = MediaPlayer.create(this, Uri.parse(mFile.getPath()));
        player = part;
        if (part == null) {
            Toast.makeText(this, "Cannot play " + mFile.getName(), Toast.LENGTH_SHORT).show();
            return;
        }
        // Seconds to milliseconds; a Start of 0.5 seeks to 500 ms.
        part.seekTo((int) (from * 1000));
        part.start();
        // Pauses after the part's length, counted from now: Start 0.5 and End 1.5 pause 1000 ms
        // later. A Handler made here on the main thread posts to the main looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the pause if Play was pressed again meanwhile, since player then refers to
                // a newer player and this one has been released.
                if (part == player && part.isPlaying()) {
                    part.pause();
                }
            }
        }, (long) ((to - from) * 1000));
    }

    void save(final double from, final double to) {
        View viewDialog = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null);
        final AlertDialog builder = new AlertDialog.Builder(this).create();
        builder.setView(viewDialog);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final EditText rname = (EditText) viewDialog.findViewById(R.id.rname);
        Button rbtn = (Button) viewDialog.findViewById(R.id.rbtn);
        builder.show();

        rbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = rname.getText().toString();
                // An empty name keeps the dialog open so the user can type one.
                if (name.equals("")) {
                    Toast.makeText(RingdroidEditActivity.this, "Please Give Name to Your File", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The name is used as typed, with .m4a added, inside MEDIA_PATH.
                File file = new File(MEDIA_PATH, name + ".m4a");
                try {
                    // Any failure to create the folder or write the file lands in the catch below,
                    // which keeps the dialog open and the activity running.
                    file.getParentFile().mkdirs();
                    mSound.write(file, from, to);
                } catch (Exception e) {
                    Log.e("Ringdroid", "Couldn't write " + file + ": " + e);
                    Toast.makeText(RingdroidEditActivity.this, "Cannot save " + file.getName(), Toast.LENGTH_SHORT).show();
                    return;
                }
                builder.dismiss();
                Toast.makeText(RingdroidEditActivity.this, name + " Saved!", Toast.LENGTH_SHORT).show();
                // Only a content request gets the file's URI back. Otherwise no result is set, and
                // the caller sees the activity as cancelled.
                if (mWasGetContentIntent) {
                    setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
                }
                finish();
            }
        });
    }

    /**
     * Records from the microphone as MyRecording does, until Stop in the dialog; then edits the
     * recording.
     */
    void record() {
        // The same cache path is used every time, so each recording reuses the previous one's
        // file.
        final File file = new File(getCacheDir(), "record.3gp");
        try {
            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs these calls in this order (source, output format, output file
            // and encoder, then prepare and start) and throws IllegalStateException otherwise.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setOutputFile(file.getPath());
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            // Any failure here, such as a busy or forbidden microphone, ends the activity, since
            // there is nothing to edit.
            Toast.makeText(this, "Recording Error!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        View view = LayoutInflater.from(this).inflate(R.layout.play_diaog, null);
        final AlertDialog builder = new AlertDialog.Builder(this).create();
        builder.setView(view);
        // The dialog cannot be cancelled by back or an outside touch, so leaving it goes through
        // the Stop handler below.
        builder.setCanceledOnTouchOutside(false);
        builder.setCancelable(false);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.show();
        ((TextView) view.findViewById(R.id.tv_sname)).setText("Recording...");
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // stop comes before release so the 3GP file is finished. load then decodes it like
                // any other file.
                mediaRecorder.stop();
                mediaRecorder.release();
                // Cleared so that onDestroy does not release the recorder a second time.
                mediaRecorder = null;
                builder.dismiss();
                load(file);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A pending pause Runnable may still hold the released player, but its part == player
        // check fails once player is null.
        if (player != null) {
            player.release();
            player = null;
        }
        // A recording still running when the activity goes away is released without being stopped.
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with CalligraphyContextWrapper so that library can apply its fonts to
        // inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}

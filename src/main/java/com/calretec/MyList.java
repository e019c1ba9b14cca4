/*
 * Lists .m4a files found under a fixed ringtones folder in a RecyclerView, and for a tapped row
 * opens a dialog to play, edit, set as the default ringtone, share or delete that file. onCreate
 * fills myList by walking the folder tree before it builds the adapter, and the dialog actions
 * read each row's name and path back by position. Playback uses the shared player field, and
 * editing hands the file to the editor screen and closes this one. Setting the ringtone goes
 * through the media store and RingtoneManager. The banner ad follows the activity lifecycle.
 */
package com.calretec;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MyList extends AppCompatActivity {

    /**
     * Absolute path on primary external storage; if it is missing or unreadable, listFiles returns
     * null and the list stays empty.
     */
    String MEDIA_PATH = "/storage/emulated/0/media/audio/ringtones/";
    RecyclerView listo;
    /**
     * Each entry maps "name" to the file name, "path" to the full path and "id" to the constant
     * "1". It is filled once in onCreate and changed afterwards only by delete.
     */
    ArrayList<HashMap<String, String>> myList;
    myAdapter mAdapter;
    RecyclerView.LayoutManager manager;
    /**
     * Shared by every play action: each play assigns a new player, and the cancel button releases
     * whichever player the field then holds.
     */
    MediaPlayer player;
    private AdView mAdView;
    /**
     * Nothing in this class assigns it, so the editor always receives its default, false.
     */
    private boolean mWasGetContentIntent;
    Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_list);
        listo = (RecyclerView) findViewById(R.id.listo);

        manager = new LinearLayoutManager(this);
        listo.setLayoutManager(manager);

        myList = new ArrayList<>();
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // walkdir must finish before the adapter is built so that the first layout shows the full
        // list; the adapter holds this same list, so later removals need a notify call.
        File home = new File(MEDIA_PATH);
        walkdir(home);

        mAdapter = new myAdapter(this, myList);
        listo.setAdapter(mAdapter);
        Log.e("MyTones", ": " + myList);

        listo.addOnItemTouchListener(new RecyclerItemClickListener(this,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, final int position) {

                        View view1 = LayoutInflater.from(MyList.this).inflate(R.layout.edit_dialog, null);
                        // Cancelable, unlike the playing dialog, so tapping outside or pressing
                        // back closes it without any action.
                        final AlertDialog builder = new AlertDialog.Builder(MyList.this).create();
                        builder.setView(view1);
                        builder.setCanceledOnTouchOutside(true);
                        builder.setCancelable(true);
                        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        TextView myedit = (TextView) view1.findViewById(R.id.myedit);
                        TextView myname = (TextView) view1.findViewById(R.id.myname);
                        TextView myset = (TextView) view1.findViewById(R.id.myset);
                        TextView myshare = (TextView) view1.findViewById(R.id.myshare);
                        TextView mydelete = (TextView) view1.findViewById(R.id.mydelete);
                        TextView mypath = (TextView) view1.findViewById(R.id.mypath);
                        final TextView myplay = (TextView) view1.findViewById(R.id.myplay);
                        mypath.setText(myList.get(position).get("path"));

                        myplay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                builder.dismiss();
                                // MediaPlayer.create returns null if the file cannot be prepared.
                                player = MediaPlayer.create(MyList.this, Uri.parse(myList.get(position).get("path")));
                                // The action dialog is already dismissed, so on failure only the
                                // toast remains.
                                if (player == null) {
                                    Toast.makeText(MyList.this, "Cannot play " + myList.get(position).get("name"), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                player.start();

                                // The playing dialog cannot be cancelled, so btn_cancel is the
                                // only way out, and it is also where the player is released.
                                View view1 = LayoutInflater.from(MyList.this).inflate(R.layout.play_diaog, null);
                                final AlertDialog builder2 = new AlertDialog.Builder(MyList.this).create();
                                builder2.setView(view1);
                                builder2.setCanceledOnTouchOutside(false);
                                builder2.setCancelable(false);
                                builder2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                builder2.show();

                                TextView tv_sname = (TextView) view1.findViewById(R.id.tv_sname);
                                Button btn_cancel = (Button) view1.findViewById(R.id.btn_cancel);

                                tv_sname.setText(myList.get(position).get("name") + " is Playing...");

                                btn_cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The player is stopped if still playing, and released
                                        // either way.
                                        if (player.isPlaying()) {
                                            player.stop();
                                        }
                                        player.reset();
                                        player.release();
                                        builder2.dismiss();

                                    }
                                });
                            }
                        });
                        // Listeners added after show() still work, because they run only on later
                        // taps.
                        builder.show();
                        myname.setText(myList.get(position).get("name"));

                        myedit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                try {
                                    // The path is parsed as a Uri with no scheme, and setClassName
                                    // names the editor in this package explicitly, so no chooser
                                    // appears. If the start throws, the failure is only logged,
                                    // the dialog stays open and this screen does not finish.
                                    Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(myList.get(position).get("path")));
                                    intent.putExtra("was_get_content_intent", mWasGetContentIntent);
                                    intent.setClassName("com.calretec", "com.calretec.RingdroidEditActivity");
                                    startActivityForResult(intent, REQUEST_CODE_EDIT);
                                    builder.dismiss();
                                    finish();
                                } catch (Exception e) {
                                    Log.e("Ringdroid", "Couldn't start editor");
                                }
                            }
                        });

                        myset.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                File file = new File(myList.get(position).get("path"));
                                // The boolean from setRing picks the toast text; the dialog closes
                                // either way.
                                boolean set = setRing(file);
                                Log.e("@@@@", ": " + file);
                                builder.dismiss();
                                Toast.makeText(MyList.this, myList.get(position).get("name") + (set ? " Set as Default Ringtone!" : " Could Not Be Set as Ringtone!"), Toast.LENGTH_SHORT).show();


                            }
                        });
                        myshare.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {


                                String path = myList.get(position).get("path");
                                Log.e("path", ": " + path);
                                File file = new File(path);
                                builder.dismiss();
                                Intent share = new Intent(Intent.ACTION_SEND).setType("audio/*");
                                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                                startActivity(Intent.createChooser(share, "Share by"));

                            }
                        });

                        mydelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The file, the list entry and the view are updated in this order;
                                // the list entry stays while the file does.
                                File file = new File(myList.get(position).get("path"));
                                // A false result from delete() removes the entry only when the
                                // file is already gone. For example, a file deleted elsewhere
                                // makes delete() false and exists() false, so the entry is
                                // removed.
                                if (!file.delete() && file.exists()) {
                                    Toast.makeText(MyList.this, "Cannot delete " + myList.get(position).get("name"), Toast.LENGTH_SHORT).show();
                                } else {
                                    myList.remove(position);
                                }
                                // Called in both branches and rebinds every row. After a removal
                                // the positions shift: removing index 2 of five entries moves the
                                // old index 3 to 2.
                                mAdapter.notifyDataSetChanged();
                                builder.dismiss();
                            }
                        });

                    }
                }));
    }

    /**
     * Recursive depth-first scan. Each folder's entries are visited from last to first in
     * listFiles order, which is itself unordered, and a subfolder is scanned where it is met. The
     * suffix match is case-sensitive, so song.M4A is skipped; a null listFiles result, for a file
     * or an unreadable folder, adds nothing.
     */
    public void walkdir(File dir) {

        String Pattern = ".m4a";
        File listFile[] = dir.listFiles();
        if (listFile != null) {
            for (int i = listFile.length - 1; i >= 0; i--) {
                if (listFile[i].isDirectory()) {
                    walkdir(listFile[i]);
                } else {
                    if (listFile[i].getName().endsWith(Pattern)) {
                        HashMap<String, String> song = new HashMap<>();
                        song.put("name", listFile[i].getName());
                        song.put("path", listFile[i].getPath());
                        // Every entry gets the same id; the loop index logged below is not stored.
                        song.put("id", "1");
                        Log.e("id", ": " + i);
                        myList.add(song);

                        Log.e("File", ": " + listFile[i].getName());
                    }
                }
            }
        }
    }

    private static final int REQUEST_CODE_EDIT = 1;
    private static final int REQUEST_CODE_CHOOSE_CONTACT = 2;

    /**
     * Registers ringFile in the media store as a ringtone and makes it the default phone ringtone;
     * false when either step fails.
     */
    boolean setRing(File ringFile) {

        // The values describe the file as a ringtone-only audio row; DATA ties the row to the
        // file's absolute path.
        ContentValues values = new ContentValues();

        values.put(MediaStore.MediaColumns.DATA, ringFile.getAbsolutePath());

        values.put(MediaStore.MediaColumns.TITLE, ringFile.getName());

        // The MIME type is fixed to match the .m4a files that walkdir collects; any other file
        // passed in gets the same label.
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp4");

        // The artist column receives the app name text.
        values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));

        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);

        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);

        values.put(MediaStore.Audio.Media.IS_ALARM, false);

        values.put(MediaStore.Audio.Media.IS_MUSIC, false);


// Insert it into the database

        Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringFile.getAbsolutePath());

        // An existing row with the same path is removed first, so setting the same file again does
        // not add a duplicate row; the count of deleted rows is ignored.
        getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{ringFile.getAbsolutePath()});

        final Uri newUri = getContentResolver().insert(uri, values);
        // A null from insert means no row was created, so the ringtone is left untouched.
        if (newUri == null) {
            return false;
        }
        try {
            // Writing the default ringtone needs the write-settings right, which on API 23 and
            // later is the gate the home screen checks. Any exception here gives false, while the
            // inserted media row stays.
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);

            Log.e("ringtone", "****************set");
            return true;
        } catch (Exception e) {
            Log.e("ringtone", "notset:     " + e);
            return false;
        }


    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Same Calligraphy wrapping as the home screen; it must happen before the layout is
        // inflated.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onPause() {
        // Pause and resume mirror each other around the super calls, and destroy frees the ad
        // before teardown.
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
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }
}

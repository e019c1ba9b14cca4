/*
 * Lists every audio entry in the external media store and opens the editor on the tapped one.
 * onCreate reads each entry into a map holding "name" (the title) and "path" (the file path), and
 * shows the list through myAdapter. A tap starts RingdroidEditActivity on that path, passing on
 * whether this activity was started with ACTION_GET_CONTENT. A RESULT_OK from the editor is handed
 * back unchanged before this activity finishes, so the picker and the editor answer a single
 * request together.
 */
package com.calretec;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Lists the audio files that the media store knows; a tap opens the editor on that file, and the
 * editor's result is handed back to whoever started this picker.
 */
public class RingdroidSelectActivity extends AppCompatActivity {

    RecyclerView songs;
    /**
     * Filled once in onCreate; the adapter holds this same list, and tap positions index into it.
     */
    ArrayList<HashMap<String, String>> myList = new ArrayList<>();
    private boolean mWasGetContentIntent;

    /**
     * Tags the editor request so onActivityResult ignores the results of anything else.
     */
    private static final int REQUEST_CODE_EDIT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);
        mWasGetContentIntent = Intent.ACTION_GET_CONTENT.equals(getIntent().getAction());

        // Reads only the title and file path columns, in the store's default order. If query
        // returns null, the list stays empty.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA},
                null, null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                HashMap<String, String> song = new HashMap<>();
                song.put("name", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
                song.put("path", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
                myList.add(song);
            }
            cursor.close();
        }

        songs = (RecyclerView) findViewById(R.id.songs);
        songs.setLayoutManager(new LinearLayoutManager(this));
        songs.setAdapter(new myAdapter(this, myList));
        songs.addOnItemTouchListener(new RecyclerItemClickListener(this,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The path goes in as a URI parsed from a plain string; the editor's
                        // toString gives back that same path.
                        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(myList.get(position).get("path")));
                        intent.putExtra("was_get_content_intent", mWasGetContentIntent);
                        // Names the editor class explicitly, so ACTION_EDIT is not resolved
                        // against other apps.
                        intent.setClassName("com.calretec", "com.calretec.RingdroidEditActivity");
                        startActivityForResult(intent, REQUEST_CODE_EDIT);
                    }
                }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed edit leaves the picker open on its list, so another file can be
        // chosen.
        if (requestCode == REQUEST_CODE_EDIT && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}

/*
 * Robolectric tests of RingdroidSelectActivity against a fake media store. The first test
 * registers a two-song cursor on the shadowed content resolver and taps one row. It checks the
 * edit intent the tap starts, then feeds a result back and expects the picker to finish and pass
 * that result on. The second test registers no cursor and expects an empty list.
 */
package com.calretec;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingdroidSelectActivityTest {

    @Test
    public void aTappedSongOpensTheEditorWhoseResultIsHandedBack() {
        RoboCursor songs = new RoboCursor();
        songs.setColumnNames(Arrays.asList(MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA));
        // Each row follows the column order set above, title then file path; the tapped row's path
        // must come back as the edit intent's data.
        songs.setResults(new Object[][]{{"First", "/storage/emulated/0/Music/first.mp3"},
                {"Second", "/storage/emulated/0/Music/second.mp3"}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .setCursor(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songs);
        // Starting the picker with GET_CONTENT is the case in which the edit intent is expected to
        // carry was_get_content_intent as true.
        RingdroidSelectActivity picker = Robolectric.buildActivity(RingdroidSelectActivity.class,
                new Intent(Intent.ACTION_GET_CONTENT)).setup().get();
        assertEquals(2, picker.songs.getAdapter().getItemCount());

        MyListTest.tap(picker.songs, "Second");
        // Gives the intent the tap launched, without actually running the editor.
        Intent intent = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, intent.getAction());
        assertEquals("/storage/emulated/0/Music/second.mp3", intent.getDataString());
        assertTrue(intent.getBooleanExtra("was_get_content_intent", false));
        assertEquals(RingdroidEditActivity.class.getName(), intent.getComponent().getClassName());

        Intent result = new Intent().setData(Uri.parse("file:///storage/emulated/0/media/audio/ringtones/cut.m4a"));
        // Delivers RESULT_OK for that same intent, as if the editor had returned.
        shadowOf(picker).receiveResult(intent, Activity.RESULT_OK, result);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(result.getData(), shadowOf(picker).getResultIntent().getData());
    }

    @Test
    public void aMediaStoreThatAnswersNothingGivesAnEmptyList() {
        // No cursor is registered here, so the audio query finds nothing on the shadow resolver.
        RingdroidSelectActivity picker = Robolectric.buildActivity(RingdroidSelectActivity.class).setup().get();
        assertEquals(0, picker.songs.getAdapter().getItemCount());
    }
}

/*
 * Tests the saved-ringtones screen. setUp creates three empty files under the ringtone folder
 * before building MyList: two .m4a files, one of them in a subfolder, and one .mp3. tearDown
 * deletes them and the subfolder. Each test taps a row by its text with real touch events, reads
 * the options dialog that opens, and clicks one action to check playing, editing, setting as
 * ringtone, sharing or deleting.
 */
package com.calretec;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyListTest {

    /**
     * The same folder the editor saves into; RingdroidEditActivityTest also uses it.
     */
    static final File DIR = new File("/storage/emulated/0/media/audio/ringtones/");
    private final File top = new File(DIR, "test_top.m4a");
    private final File nested = new File(DIR, "test_sub/test_nested.m4a");
    private final File other = new File(DIR, "test_other.mp3");
    private MyList list;
    private Dialog dialog;

    @Before
    public void setUp() throws IOException {
        for (File file : new File[]{top, nested, other}) {
            file.getParentFile().mkdirs();
            // Empty files are enough here, since the tests check listing, paths and intents, and
            // playback info is supplied separately.
            new FileOutputStream(file).close();
        }
        // Built after the files exist, so that they appear in the list.
        list = Robolectric.buildActivity(MyList.class).setup().get();
    }

    @After
    public void tearDown() {
        // The subfolder comes after its file, because File.delete only removes an empty directory.
        for (File file : new File[]{top, nested, other, nested.getParentFile()}) {
            file.delete();
        }
    }

    /**
     * Taps the row that shows text, with touch events on the laid-out list.
     */
    static void tap(RecyclerView recycler, String text) {
        // Runs pending main-looper work so the RecyclerView has laid out its rows before they are
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            if (((TextView) row).getText().toString().equals(text)) {
                // One pixel inside the row's top-left corner, in the RecyclerView's coordinates,
                // so the point falls on this row.
                float x = row.getLeft() + 1, y = row.getTop() + 1;
                // A down at time 0 and an up at 10 ms at the same point form a short tap, which
                // the list's touch handling sees as a single tap.
                recycler.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                recycler.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        // Fails when no laid-out row shows the text, which includes rows scrolled out of view.
        throw new AssertionError("no row " + text);
    }

    private void open(String name) {
        tap(list.listo, name);
        dialog = ShadowDialog.getLatestDialog();
        // The dialog shows the tapped file's name, which confirms the right row was opened.
        assertEquals(name, ((TextView) dialog.findViewById(R.id.myname)).getText().toString());
    }

    private void action(int id) {
        dialog.findViewById(id).performClick();
    }

    @Test
    public void listsTheRingtonesAndOpensTheTappedOne() {
        HashSet<String> names = new HashSet<>();
        for (int i = 0; i < list.mAdapter.getItemCount(); i++) {
            names.add(list.myList.get(i).get("name"));
        }
        // Compared as a set, because the listing order is not asserted. The .mp3 is left out,
        // while the nested file is found through its subfolder.
        assertEquals(new HashSet<>(List.of("test_top.m4a", "test_nested.m4a")), names);

        open("test_nested.m4a");
        assertEquals(nested.getPath(), ((TextView) dialog.findViewById(R.id.mypath)).getText().toString());
    }

    @Test
    public void playPlaysUntilStop() {
        // Registers a 5000 ms duration for the file's URI so the shadow player can prepare it;
        // without it, playback fails, as the next test checks.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(list, Uri.parse(top.getPath())),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        open("test_top.m4a");
        action(R.id.myplay);
        assertTrue(list.player.isPlaying());
        Dialog playing = ShadowDialog.getLatestDialog();
        assertEquals("test_top.m4a is Playing...",
                ((TextView) playing.findViewById(R.id.tv_sname)).getText().toString());

        playing.findViewById(R.id.btn_cancel).performClick();
        // Stop releases the player, which the shadow reports as the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(list.player).getState());
        assertFalse(playing.isShowing());
    }

    @Test
    public void playSaysSoWhenTheFileCannotBePlayed() {
        open("test_top.m4a");
        action(R.id.myplay);
        // No media info is registered for this file, so the player cannot be made and a toast
        // reports it.
        assertEquals("Cannot play test_top.m4a", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editOpensTheEditorOnTheFile() {
        open("test_top.m4a");
        action(R.id.myedit);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, intent.getAction());
        assertEquals(top.getPath(), intent.getDataString());
        assertEquals(RingdroidEditActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void setMakesTheFileTheDefaultRingtone() {
        open("test_top.m4a");
        action(R.id.myset);
        // The first insert into the content resolver is the ringtone's media-store row.
        ContentValues values = shadowOf(list.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(top.getPath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals("Ringtone Maker", values.getAsString(MediaStore.Audio.Media.ARTIST));
        String ringtone = Settings.System.getString(list.getContentResolver(), Settings.System.RINGTONE);
        // RINGTONE holds the inserted row's URI, which starts with the media-store URI for that
        // path.
        assertTrue(ringtone, ringtone.startsWith(MediaStore.Audio.Media.getContentUriForPath(top.getPath()).toString()));
    }

    @Test
    public void shareSendsTheFile() {
        open("test_top.m4a");
        action(R.id.myshare);
        // The started intent is a chooser that carries the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(top), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteRemovesTheFileAndItsRow() {
        open("test_top.m4a");
        action(R.id.mydelete);
        assertFalse(top.exists());
        // The file is gone and the adapter shrinks to the one remaining entry.
        assertEquals(1, list.mAdapter.getItemCount());
        assertEquals("test_nested.m4a", list.myList.get(0).get("name"));
    }
}

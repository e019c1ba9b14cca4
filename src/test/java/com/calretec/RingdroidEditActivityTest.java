/*
 * Tests the editor against Robolectric's shadow media classes. addSong registers a two-second mono
 * track at a path. The shadow decoder and encoder copy bytes through unchanged, so a saved file
 * can be compared byte for byte with a slice of the registered samples. Each test opens the editor
 * on a path or on "record", with or without the get-content flag, sets Start and End, then drives
 * Save's name dialog or Play.
 */
package com.calretec;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingdroidEditActivityTest {

    private static final String SONG = "/storage/emulated/0/Music/test_song.mp3";
    /**
     * Where a part named test_cut is saved; deleted after each test so runs do not see each
     * other's output.
     */
    private final File saved = new File(MyListTest.DIR, "test_cut.m4a");
    private RingdroidEditActivity editor;

    @After
    public void tearDown() {
        saved.delete();
    }

    /**
     * Gives path an audio track of two seconds, 8000 mono 16-bit samples a second, and returns its
     * bytes, which the shadow codecs pass through unchanged.
     */
    private static byte[] addSong(String path) {
        // 32000 bytes is 16000 two-byte samples, which makes 2 s at 8000 Hz mono.
        byte[] pcm = new byte[32000];
        for (int i = 0; i < pcm.length; i++) {
            // Varied values, so a slice taken from the wrong offset would not match.
            pcm[i] = (byte) (i * 7 + i / 256);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 8000, 1), pcm);
        return pcm;
    }

    private void open(String data, boolean getContent) {
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(data)).putExtra("was_get_content_intent", getContent);
        editor = Robolectric.buildActivity(RingdroidEditActivity.class, intent).setup().get();
    }

    private void setPart(String start, String end) {
        ((EditText) editor.findViewById(R.id.start)).setText(start);
        ((EditText) editor.findViewById(R.id.end)).setText(end);
    }

    private void save(String name) {
        editor.findViewById(R.id.save).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.rname)).setText(name);
        dialog.findViewById(R.id.rbtn).performClick();
    }

    @Test
    public void savesTheChosenPartAsARingtone() throws IOException {
        byte[] pcm = addSong(SONG);
        open(SONG, true);
        // 32000 / 2 / 8000 = 2.0 s, and rounding down to hundredths keeps it at 2.0.
        assertEquals("test_song.mp3: 2.0 s", ((TextView) editor.findViewById(R.id.info)).getText().toString());
        assertEquals("2.0", ((EditText) editor.findViewById(R.id.end)).getText().toString());

        setPart("0.5", "1.25");
        // An empty name leaves the dialog open and the activity running.
        save("");
        assertEquals("Please Give Name to Your File", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.rname)).setText("test_cut");
        dialog.findViewById(R.id.rbtn).performClick();
        // 0.5 s to 1.25 s is samples 4000 to 10000, which is bytes 8000 up to 20000.
        assertArrayEquals(Arrays.copyOfRange(pcm, 8000, 20000), Files.readAllBytes(saved.toPath()));
        assertEquals("test_cut Saved!", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
        // Opened with the get-content flag, so the saved file's URI comes back as an OK result.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(Uri.fromFile(saved), shadowOf(editor).getResultIntent().getData());
    }

    @Test
    public void refusesAPartThatIsNotInTheSound() {
        addSong(SONG);
        open(SONG, false);
        // One case for each check in part, in order: not a number, Start not before End, and End
        // past 2 s.
        String[][] parts = {{"a", "1"}, {"1.5", "0.5"}, {"0", "2.5"}};
        String[] toasts = {"Start and End must be numbers", "Start must be before End",
                "End is past the length"};
        for (int i = 0; i < parts.length; i++) {
            setPart(parts[i][0], parts[i][1]);
            editor.findViewById(R.id.save).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // A refused part never opens the name dialog.
            assertNull(ShadowDialog.getLatestDialog());
        }
        assertFalse(saved.exists());

        setPart("0", "1");
        editor.findViewById(R.id.play).performClick();
        // No playback info is registered for SONG in this test, so the player cannot be made.
        assertEquals("Cannot play test_song.mp3", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFileWithNoAudioClosesTheEditor() {
        open("/storage/emulated/0/Music/test_none.mp3", false);
        assertEquals("Cannot read test_none.mp3", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void recordsThenSavesAPartOfTheRecording() throws IOException {
        open("record", false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Recording...", ((TextView) dialog.findViewById(R.id.tv_sname)).getText().toString());
        // The recording's path gets its track after recording starts but before Stop, since only
        // Stop loads the file.
        byte[] pcm = addSong(new File(editor.getCacheDir(), "record.3gp").getPath());
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("record.3gp: 2.0 s", ((TextView) editor.findViewById(R.id.info)).getText().toString());

        setPart("1", "2");
        save("test_cut");
        // 1 s to 2 s is bytes 16000 to 32000, the second half of the sound.
        assertArrayEquals(Arrays.copyOfRange(pcm, 16000, 32000), Files.readAllBytes(saved.toPath()));
        // Without the get-content flag no result is set, so the result stays cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    @Test
    public void playPlaysOnlyThePart() {
        addSong(SONG);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(2000, 0));
        open(SONG, false);
        setPart("0.5", "1.5");
        editor.findViewById(R.id.play).performClick();
        // Runs the main looper's pending work before the player is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.player.isPlaying());
        // A Start of 0.5 s seeks to 500 ms.
        assertEquals(500, editor.player.getCurrentPosition());
        // The pause is due 1000 ms after start, so the player is still playing at 999 ms and stops
        // one millisecond later, at 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(editor.player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(editor.player.isPlaying());
        assertEquals(1500, editor.player.getCurrentPosition());
    }
}

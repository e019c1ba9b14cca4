/*
 * Robolectric tests of the main screen's buttons. Each test clicks a view by id and checks the
 * intent the activity started, the toast it showed or the dialog it opened. click returns the next
 * started intent, or null when the click started nothing, so a test can assert that a step only
 * asked a question first. The recording tests follow the flow into MyRecording and the editor, and
 * one swaps in a recorder whose start fails.
 */
package com.calretec;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        // setup drives the activity through create, start and resume, so its views and listeners
        // exist before any click.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Intent click(int id) {
        activity.findViewById(id).performClick();
        // Takes the oldest started intent not yet read, so each call sees its own click's intent,
        // provided each click starts at most one activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void cutOpensThePickerOnlyWhenSettingsAreWritable() {
        Intent intent = click(R.id.mcut);
        assertEquals(RingdroidSelectActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_GET_CONTENT, intent.getAction());

        // With the write-settings app op denied, the same button sends the user to the system
        // settings page for this package instead of the picker.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        intent = click(R.id.mcut);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        assertEquals(Uri.parse("package:com.calretec"), intent.getData());
    }

    @Test
    public void myRingtonesOpensTheList() {
        assertEquals(MyList.class.getName(), click(R.id.mrings).getComponent().getClassName());
    }

    @Test
    public void recordAsksFirstThenOpensTheEditorOnARecording() {
        // Record first only shows a dialog: btnc closes it without starting anything, while btns
        // goes on to MyRecording.
        assertNull(click(R.id.mrecord));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnc).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(R.id.mrecord);
        ShadowDialog.getLatestDialog().findViewById(R.id.btns).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyRecording.class.getName(), intent.getComponent().getClassName());

        // Builds MyRecording from that very intent. The test expects it to hand over at once to
        // the editor with the data "record" and to finish itself.
        MyRecording recording = Robolectric.buildActivity(MyRecording.class, intent).setup().get();
        Intent editor = shadowOf(recording).getNextStartedActivity();
        assertEquals(RingdroidEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("record", editor.getDataString());
        assertTrue(recording.isFinishing());
    }

    @Test
    public void leavingTheRecordingScreenReleasesTheMicrophone() {
        ActivityController<MyRecording> controller = Robolectric.buildActivity(MyRecording.class).setup();
        controller.get().findViewById(R.id.rstart).performClick();
        assertEquals("Recording Start!", ShadowToast.getTextOfLatestToast());
        // The recorder is read after it starts, so its shadow's state can still be checked after
        // the activity is destroyed.
        MediaRecorder recorder = controller.get().mediaRecorder;
        controller.destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }

    /**
     * A recorder that fails to start, as a device's does when the microphone is busy or not allowed.
     */
    @Implements(MediaRecorder.class)
    public static class ShadowFailingRecorder extends ShadowMediaRecorder {
        /**
         * Replaces only start; every other recorder call keeps the standard shadow's behaviour, so
         * the failure happens exactly at start.
         */
        @Implementation
        protected void start() {
            throw new IllegalStateException("start failed");
        }
    }

    @Test
    @Config(shadows = ShadowFailingRecorder.class)
    public void aRecordingThatCannotStartIsReported() {
        MyRecording recording = Robolectric.buildActivity(MyRecording.class).setup().get();
        recording.findViewById(R.id.rstart).performClick();
        assertEquals("Recording Error!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mergeIsComingSoon() {
        click(R.id.mmerge);
        assertEquals("Comming Soon!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateOpensTheMarketOrSaysThereIsNone() {
        Intent intent = click(R.id.layout_rate);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.calretec", intent.getDataString());

        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // the second click takes the branch for a missing market app.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertNull(click(R.id.layout_rate));
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheStoreLink() {
        Intent intent = click(R.id.layout_share);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // The whole share text is compared exactly, store link included.
        assertEquals("Hey check out my app at: https://play.google.com/store/apps/details?id=com.calretec",
                intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}

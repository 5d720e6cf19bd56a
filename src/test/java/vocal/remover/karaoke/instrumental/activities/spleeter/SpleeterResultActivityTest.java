/*
 * Tests SpleeterResultActivity under Robolectric, opened with the same extras SpleeterActivity
 * sends: the two track URLs and the picked file's name. No server runs: setUp registers both URLs
 * with the shadow media player as 4000 ms tracks that prepare at once, so the activity plays them
 * with no network. The tests check that only one track plays at a time, that a download waits for
 * storage permission, that both players are released when the activity ends, and that the loading
 * dialog closes when the instrumental cannot be played.
 */
package vocal.remover.karaoke.instrumental.activities.spleeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import vocal.remover.karaoke.instrumental.R;

@RunWith(RobolectricTestRunner.class)
public class SpleeterResultActivityTest {
    /**
     * Shaped like the links the separation server returns; only the shadow player and the shadow
     * download manager see them, and neither fetches anything.
     */
    private static final String INSTRUMENTAL = "http://localhost:8585/files/song_instrumental.wav";
    private static final String VOCAL = "http://localhost:8585/files/song_vocal.wav";
    Application application;
    ActivityController<SpleeterResultActivity> controller;
    SpleeterResultActivity activity;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // MediaInfo(4000, 0): 4000 ms long and ready as soon as prepare is called, so the activity
        // is already playing when setup returns.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(INSTRUMENTAL), new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VOCAL), new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Every test starts from this activity; open can build further ones with another
        // instrumental URL.
        controller = open(INSTRUMENTAL);
        activity = controller.get();
    }

    /** As SpleeterActivity starts it. */
    private ActivityController<SpleeterResultActivity> open(String instrumental) {
        // The keys match the extras uploadsSplitsAndOpensTheResults reads from the intent
        // SpleeterActivity starts.
        return Robolectric.buildActivity(SpleeterResultActivity.class, new Intent(application, SpleeterResultActivity.class)
                .putExtra("instrumental_path", instrumental).putExtra("vocal_path", VOCAL).putExtra("fileName", "song.mp3")).setup();
    }

    @Test
    public void playsOneTrackAtATime() {
        // The loading dialog has closed because the instrumental prepared at once, and it starts
        // playing by itself.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.mMediaPlayer.isPlaying());
        assertEquals("Pause", activity.btnPlayInstrumental.getText().toString());
        assertEquals(View.VISIBLE, activity.btnPlayVocal.getVisibility());

        // Starting the vocal pauses the instrumental, and the two buttons swap their labels.
        activity.btnPlayVocal.performClick();
        assertTrue(activity.mMediaplayerVocal.isPlaying());
        assertFalse(activity.mMediaPlayer.isPlaying());
        assertEquals("Play", activity.btnPlayInstrumental.getText().toString());
        assertEquals("Pause", activity.btnPlayVocal.getText().toString());

        // The other way round works too: one click switches back.
        activity.btnPlayInstrumental.performClick();
        assertTrue(activity.mMediaPlayer.isPlaying());
        assertFalse(activity.mMediaplayerVocal.isPlaying());
        assertEquals("Pause", activity.btnPlayInstrumental.getText().toString());
        assertEquals("Play", activity.btnPlayVocal.getText().toString());
    }

    @Test
    public void downloadsOnceStorageIsGranted() {
        // The shadow download manager only records enqueued requests, so the test can count and
        // read them.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE));
        // Without the permission the click only asks for it and enqueues nothing.
        activity.btnDownloadInstrumental.performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, downloads.getRequestCount());

        // Granting here does not call back into the activity, so the test clicks again, as a user
        // would after allowing it.
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.btnDownloadInstrumental.performClick();
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(INSTRUMENTAL, request.getUri().toString());
        // The file goes to the Download folder, named "instrumental" followed by the fileName
        // extra: instrumental + song.mp3 gives instrumentalsong.mp3.
        assertTrue(request.getDestination().getPath().endsWith("Download/instrumentalsong.mp3"));

        // A confirmation dialog follows the download, and its button dismisses it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.text_dialog)).getText().toString().contains("download has started"));
        dialog.findViewById(R.id.btn_dialog).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void releasesBothPlayersWhenClosed() {
        // as on a device, a released player refuses every call
        shadowOf(activity.mMediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Both players get the device behavior, since destroy must release each of them.
        shadowOf(activity.mMediaplayerVocal).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Drives the full end of the activity's life; both players must then be in END, the state
        // after release().
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.mMediaPlayer).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.mMediaplayerVocal).getState());
        // the seek bars' updates are gone with it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void anInstrumentalThatCannotBeOpenedClosesTheLoadingDialog() {
        String missing = "http://localhost:8585/files/missing_instrumental.wav";
        // addException makes setting this URL as a source throw the IOException, so the player
        // never gets to prepare.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("not found"));
        // A second activity; getLatestDialog now gives its dialog, which must already be closed.
        open(missing);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // an unreachable server: the player fails while it prepares
        String unreachable = "http://unreachable.invalid/song_instrumental.wav";
        // A negative preparation delay means the shadow player never finishes preparing by itself,
        // so the dialog stays up until the error arrives.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(unreachable), new ShadowMediaPlayer.MediaInfo(4000, -1));
        SpleeterResultActivity waiting = open(unreachable).get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Raises the error a failed network load would report: an unknown error with an I/O extra.
        shadowOf(waiting.mMediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}

/*
 * Drives PlayerActivity on a generated 33-second MP3, mirroring how the song list starts it. It
 * covers the playback controls and the report for a song that cannot be opened. It also covers
 * vocal removal, instrumental playback through AudioTrack, and saving through Mp3EncodeService
 * into a FakeMediaStore. Background work is awaited with Songs.waitFor. The save tests share state
 * with the service through GlobalVariables, so the order of steps within each test matters.
 */
package vocal.remover.karaoke.instrumental.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import vocal.remover.karaoke.instrumental.FakeMediaStore;
import vocal.remover.karaoke.instrumental.Mp3EncodeService;
import vocal.remover.karaoke.instrumental.R;
import vocal.remover.karaoke.instrumental.Songs;
import vocal.remover.karaoke.instrumental.utils.GlobalVariables;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Application application;
    FakeMediaStore store;
    File song;
    /**
     * The controller is kept so tearDown can destroy the activity after each test.
     */
    ActivityController<PlayerActivity> controller;
    PlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        store = FakeMediaStore.register(folder.newFolder("media"));
        // longer in seconds than its bitrate in kbit/s
        song = Songs.makeMp3(folder.getRoot(), "song.mp3", 33, 32);
        // ShadowMediaPlayer plays only data sources it has been told about. The entry gives the
        // song a 33,000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(33000, 0));
        // as Mp3Adapter starts it
        controller = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(application, PlayerActivity.class).putExtra("uri", song.getPath())).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void removeVocals() throws InterruptedException {
        // Removal ends in the background; the save button turning visible is the signal that it
        // finished.
        activity.findViewById(R.id.btnRemoveVocals).performClick();
        Songs.waitFor(() -> activity.btnsaveInstrumental.getVisibility() == View.VISIBLE);
    }

    @Test
    public void playsTheSongWithPauseAndResume() throws Exception {
        // An info dialog is showing when the screen opens; its OK button closes it.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        info.findViewById(R.id.btnOk).performClick();
        assertFalse(info.isShowing());

        Songs.waitFor(() -> activity.mediaPlayer.isPlaying());
        // The seek bar's maximum equals the player's duration in milliseconds.
        assertEquals(33000, activity.seekBar.getMax());
        activity.fab.performClick();
        assertFalse(activity.mediaPlayer.isPlaying());
        activity.fab.performClick();
        assertTrue(activity.mediaPlayer.isPlaying());

        // played to the end, a tap plays it again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(34));
        assertFalse(activity.mediaPlayer.isPlaying());
        activity.fab.performClick();
        assertTrue(activity.mediaPlayer.isPlaying());
    }

    @Test
    public void aSongThatCannotBeOpenedIsReported() throws Exception {
        File missing = new File(folder.getRoot(), "missing.mp3");
        // Registering an exception for the path makes setting this data source throw, and the test
        // expects the exception's class name in a toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing.getPath()), new FileNotFoundException(missing.getPath()));
        ActivityController<PlayerActivity> broken = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(application, PlayerActivity.class).putExtra("uri", missing.getPath())).setup();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("FileNotFoundException"));

        // Removing vocals from the unopenable song must end with its own toast and a hidden
        // progress bar.
        broken.get().btnRemoveVocals.performClick();
        Songs.waitFor(() -> "Cannot open this song".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, broken.get().progressBar.getVisibility());
        broken.destroy();
    }

    @Test
    public void removesVocalsByInvertingTheDecodedSamples() throws Exception {
        removeVocals();

        assertEquals(100, activity.progressBar.getProgress());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertEquals(View.VISIBLE, activity.btnPlayInstrumental.getVisibility());
        byte[] pcm = Songs.decode(song);
        byte[] expected = new byte[pcm.length];
        // For each 4-byte frame, the expected array negates the left low byte and the right high
        // byte and copies the other two. Bytes (10, 1, 20, 2) become (-10, 1, 20, -2). The bound
        // stops before the final frame, so its four bytes stay zero in the expectation.
        for (int k = 0; k < pcm.length - 4; k += 4) {
            expected[k] = (byte) -pcm[k];
            expected[k + 1] = pcm[k + 1];
            expected[k + 2] = pcm[k + 2];
            expected[k + 3] = (byte) -pcm[k + 3];
        }
        assertArrayEquals(expected, activity.extractedSamples);
    }

    @Test
    public void playsTheInstrumentalUntilItEndsOrIsStopped() throws Exception {
        removeVocals();
        CountDownLatch playing = new CountDownLatch(1);
        byte[][] written = new byte[1][];
        // The listener keeps the data array it was given, then blocks the audio writing thread on
        // the latch for up to 30 seconds. This holds playback open while the test stops it.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, audioData, format) -> {
            written[0] = audioData;
            try {
                playing.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            Button button = activity.btnPlayInstrumental;
            button.performClick();
            assertEquals("Stop Playing", button.getText().toString());
            Songs.waitFor(() -> written[0] != null);
            // While the instrumental plays, the song's MediaPlayer is expected to be paused.
            assertFalse(activity.mediaPlayer.isPlaying());
            button.performClick();
            assertEquals("Play Instrumental", button.getText().toString());
            // Releasing the latch lets the blocked write return so the stopped playback can
            // finish.
            playing.countDown();

            written[0] = null;
            button.performClick();
            assertEquals("Stop Playing", button.getText().toString());
            // This time nothing blocks, so playback runs to its end and the label changes back
            // without a tap.
            Songs.waitFor(() -> written[0] != null && button.getText().toString().equals("Play Instrumental"));
            // The last write must have handed the track the whole extracted sample array.
            assertArrayEquals(activity.extractedSamples, written[0]);
        } finally {
            // Audio listeners are static, so leaving this one registered would block writes in
            // later tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void savesTheInstrumentalAsMp3() throws Exception {
        removeVocals();
        activity.btnsaveInstrumental.performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling the name prompt must start no service. The sleep gives any stray background
        // start time to show up before the check.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prompt.isShowing());
        Thread.sleep(200);
        assertNull(shadowOf(application).peekNextStartedService());

        activity.btnsaveInstrumental.performClick();
        prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.editTextDialogUserInput)).setText("karaoke");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.tvSavingAsMp3.getVisibility());
        // The service may be started from a background thread, hence polling rather than a single
        // idle.
        Songs.waitFor(() -> shadowOf(application).peekNextStartedService() != null);
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(Mp3EncodeService.class.getName(), started.getComponent().getClassName());
        assertEquals("karaoke", started.getStringExtra("filename"));

        // Android runs the started service
        Mp3EncodeService service = Robolectric.buildService(Mp3EncodeService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification must use channel "1" and the microphone icon.
        assertEquals("1", notification.getChannelId());
        assertEquals(R.drawable.microphone, notification.getSmallIcon().getResId());
        Songs.waitFor(() -> shadowOf(application).peekNextStartedActivity() != null);
        Intent saved = shadowOf(application).getNextStartedActivity();
        assertEquals(InstrumentalSavedActivity.class.getName(), saved.getComponent().getClassName());

        // The file lands at the store's root joined with the relative path and display name that
        // the service inserted.
        File mp3 = new File(store.root, "Music/Instrumentals/karaoke.mp3");
        // More than 88,200 decoded PCM bytes shows that the encoded file holds real audio.
        assertTrue(Songs.decode(mp3).length > 44100 * 2);
        InstrumentalSavedActivity savedActivity = Robolectric.buildActivity(InstrumentalSavedActivity.class, saved).setup().get();
        // The saved screen shows the folder rather than a full file path.
        assertTrue(((TextView) savedActivity.findViewById(R.id.tvSavedPath)).getText().toString().contains("Music/Instrumentals"));
    }

    @Test
    public void theSaveServiceReportsWhatItCannotDo() throws Exception {
        // restarted after the process died: the samples are gone
        GlobalVariables.getInstance().setSamples(null);
        Intent intent = new Intent(application, Mp3EncodeService.class).putExtra("filename", "karaoke");
        // With no samples, the start must end in a toast and no foreground notification.
        Mp3EncodeService service = Robolectric.buildService(Mp3EncodeService.class, intent).create().startCommand(0, 1).get();
        assertEquals("Error: Kindly Restart App", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(service).getLastForegroundNotification());

        // the storage refuses the file: a folder already has its name
        assertTrue(new File(store.root, "Music/Instrumentals/karaoke.mp3").mkdirs());
        // One second of silent 44.1 kHz stereo 16-bit audio: 44100 * 4 = 176,400 bytes.
        GlobalVariables.getInstance().setSamples(new byte[44100 * 4]);
        Robolectric.buildService(Mp3EncodeService.class, intent).create().startCommand(0, 2);
        Songs.waitFor(() -> "Error: Instrumental Not Saved".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure, no saved screen may have been started.
        assertNull(shadowOf(application).getNextStartedActivity());
    }
}

/*
 * Drives SpleeterActivity under Robolectric through picking a song, playing it and sending it for
 * separation, checking the coin balance kept in the "MyPref" preferences along the way. setUp
 * writes a real MP3 into a temporary folder, registers it with a fake media store and tells the
 * shadow media player about it. pick and pickSong replay the round trip through the system picker.
 * Tests that need a server bind it to the port of ApiClient.BASE_URL, and tearDown stops whichever
 * server is left so the next test can bind that port again.
 */
package vocal.remover.karaoke.instrumental.activities.spleeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.time.Duration;

import separationserver.SeparationServer;
import vocal.remover.karaoke.instrumental.FakeMediaStore;
import vocal.remover.karaoke.instrumental.Songs;
import vocal.remover.karaoke.instrumental.spleeter.ApiClient;

@RunWith(RobolectricTestRunner.class)
public class SpleeterActivityTest {
    /**
     * Taken from the client's base URL so a local server started here receives the activity's
     * requests.
     */
    private static final int PORT = URI.create(ApiClient.BASE_URL).getPort();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Application application;
    Uri songUri;
    /**
     * Left null by tests that need no server; a test that stops its own sets it back to null so
     * tearDown does not stop it twice.
     */
    HttpServer server;
    /**
     * Kept by pickSong so a test can later drive the same activity through pause, stop and
     * destroy.
     */
    ActivityController<SpleeterActivity> controller;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        File song = Songs.makeMp3(folder.getRoot(), "song.mp3", 2, 128);
        // The content uri handed back here is what pick returns to the activity, so the activity
        // can find a file path for it, unlike the uri in refusesAFileWithoutAPath.
        songUri = FakeMediaStore.register(folder.newFolder("media")).addSong("song", "artist", "album", song.getPath());
        // The shadow player throws on a source it has not been told about; this one reports 2000
        // ms and prepares with no delay, so it is ready without the test moving the clock.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Granted up front so the activity may read the picked file without asking for permission
        // first.
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Stopped with no delay so the port is free at once for the next test's server.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * -1 means the key was never written, which keeps that case apart from a real balance of 0.
     */
    private int coins() {
        return application.getSharedPreferences("MyPref", 0).getInt("coins", -1);
    }

    /** Select Music, and the system picker (the host's part) hands back the uri. */
    private void pick(SpleeterActivity activity, Uri uri) {
        activity.btnSelectFile.performClick();
        // The activity starts a chooser, and the picker request it wraps sits in the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("audio/mpeg", picker.getType());
        // The result is delivered for the chooser, the intent the activity actually started, with
        // the picked uri as its data.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        // Cleared so a later getNextStartedActivity sees only what the activity starts after the
        // pick, such as the result screen.
        shadowOf(activity).clearNextStartedActivities();
    }

    private SpleeterActivity pickSong() {
        // setup runs create, start and resume and makes the activity visible.
        controller = Robolectric.buildActivity(SpleeterActivity.class).setup();
        SpleeterActivity activity = controller.get();
        // Playback controls stay hidden until a song has been picked.
        assertEquals(View.GONE, activity.lyControls.getVisibility());
        pick(activity, songUri);
        assertEquals(View.VISIBLE, activity.lyControls.getVisibility());
        return activity;
    }

    @Test
    public void uploadsSplitsAndOpensTheResults() throws Exception {
        // The separation server keeps uploads and the split WAV files in its own temporary folder.
        server = SeparationServer.start(PORT, folder.newFolder("server"));
        SpleeterActivity activity = pickSong();
        // Playback of the picked song starts by itself after the pick.
        Songs.waitFor(() -> activity.mMediaPlayer.isPlaying());
        // With no saved preferences the activity starts a first run at 7 coins.
        assertEquals(7, coins());

        activity.btnUploadFile.performClick();
        assertTrue(activity.progressDialog.isShowing());
        // Waits for the activity to start the next screen once the server has answered.
        Songs.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(SpleeterResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("song.mp3", result.getStringExtra("fileName"));
        // One coin is spent for the successful split, 7 before and 6 after, and the preview player
        // has been stopped before leaving.
        assertEquals(6, coins());
        assertFalse(activity.mMediaPlayer.isPlaying());
        // Both returned URLs point at the running server, and each must serve a WAV file, whose
        // first four bytes are RIFF.
        for (String track : new String[]{"instrumental_path", "vocal_path"}) {
            HttpURLConnection connection = (HttpURLConnection) new URL(result.getStringExtra(track)).openConnection();
            assertEquals(200, connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                assertEquals("RIFF", new String(in.readNBytes(4), "US-ASCII"));
            }
        }
    }

    @Test
    public void releasesThePlayerOfEachSongItIsDoneWith() throws Exception {
        SpleeterActivity activity = pickSong();
        Songs.waitFor(() -> activity.mMediaPlayer.isPlaying());
        // Kept so the test can check that picking another song releases it.
        MediaPlayer first = activity.mMediaPlayer;
        pick(activity, songUri);
        // END is the state a MediaPlayer enters after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        Songs.waitFor(() -> activity.mMediaPlayer.isPlaying());

        // as on a device, a released player refuses every call
        shadowOf(activity.mMediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Ending the activity's life must release the current player as well.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.mMediaPlayer).getState());
        // the seek bar's updates are gone with it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void refusesAFileWithoutAPath() {
        // Built without pickSong, which would assert that the controls appear.
        SpleeterActivity activity = Robolectric.buildActivity(SpleeterActivity.class).setup().get();
        // a provider that answers no query
        pick(activity, Uri.parse("content://nowhere/1"));
        // A uri the activity cannot turn into a file path gets this toast, and no controls are
        // shown.
        assertEquals("Cannot open this file, kindly pick a song saved on the phone", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.lyControls.getVisibility());
    }

    @Test
    public void withoutCoinsOffersAdsAndPurchaseWhichAddNothingHere() throws Exception {
        // A returning user with 0 coins: the label then reads 0, not the 7 of a first run, and
        // commit writes at once, before the activity reads.
        application.getSharedPreferences("MyPref", 0).edit().putBoolean("returning_status", true).putInt("coins", 0).commit();
        SpleeterActivity activity = pickSong();
        assertEquals("coins: 0", activity.tvCoins.getText().toString());

        // With no coins the upload button opens a dialog of offers instead of uploading.
        activity.btnUploadFile.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The neutral button starts the billing client; the sleep and idle give its connection
        // attempt time and run its callbacks, after which it still reports not ready here.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.billingClient.isReady());

        // The positive button is the other offer, the ad.
        activity.btnUploadFile.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Neither offer added a coin, no upload began, so no progress dialog was ever made, and no
        // screen was started.
        assertEquals(0, coins());
        assertNull(activity.progressDialog);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void serverErrorsLeaveTheCoins() throws Exception {
        // a server that answers uploads as told and fails every split
        String[] upload = {"{\"error\":true}"};
        // Bound to the host and port of ApiClient.BASE_URL so the activity reaches this server.
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        // The handler reads upload[0] on every request, so the test can change the upload answer
        // between clicks; any path other than /process is answered as an upload.
        server.createContext("/", exchange -> {
            boolean split = exchange.getRequestURI().getPath().equals("/process");
            byte[] body = (split ? "{}" : upload[0]).getBytes("UTF-8");
            exchange.sendResponseHeaders(split ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        SpleeterActivity activity = pickSong();
        activity.btnUploadFile.performClick();
        // An upload answered with error:true gives one toast and goes no further.
        Songs.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Some error occurred...", ShadowToast.getTextOfLatestToast());

        // Now the upload succeeds and only the split fails, with status 500.
        upload[0] = "{\"error\":false,\"file_name\":\"song.mp3\"}";
        activity.btnUploadFile.performClick();
        // This click adds two toasts, taking the count from 1 to 3, the latest being the same
        // error.
        Songs.waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals("Some error occurred...", ShadowToast.getTextOfLatestToast());

        // With the server gone the connection itself fails; clearing the field keeps tearDown from
        // stopping it again.
        server.stop(0);
        server = null;
        activity.btnUploadFile.performClick();
        Songs.waitFor(() -> ShadowToast.shownToastCount() == 4);
        // The toast carries the connection error's text, which names the host.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("localhost"));
        assertFalse(activity.progressDialog.isShowing());
        // After three failed attempts the balance is still the first-run 7: failures spend no
        // coin.
        assertEquals(7, coins());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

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

import separationserver.SeparationServer;
import vocal.remover.karaoke.instrumental.FakeMediaStore;
import vocal.remover.karaoke.instrumental.Songs;
import vocal.remover.karaoke.instrumental.spleeter.ApiClient;

@RunWith(RobolectricTestRunner.class)
public class SpleeterActivityTest {
    private static final int PORT = URI.create(ApiClient.BASE_URL).getPort();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Application application;
    Uri songUri;
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        File song = Songs.makeMp3(folder.getRoot(), "song.mp3", 2, 128);
        songUri = FakeMediaStore.register(folder.newFolder("media")).addSong("song", "artist", "album", song.getPath());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private int coins() {
        return application.getSharedPreferences("MyPref", 0).getInt("coins", -1);
    }

    /** Select Music, and the system picker (the host's part) hands back the song. */
    private SpleeterActivity pickSong() {
        SpleeterActivity activity = Robolectric.buildActivity(SpleeterActivity.class).setup().get();
        assertEquals(View.GONE, activity.lyControls.getVisibility());
        activity.btnSelectFile.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("audio/mpeg", picker.getType());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(songUri));
        shadowOf(activity).clearNextStartedActivities();
        assertEquals(View.VISIBLE, activity.lyControls.getVisibility());
        return activity;
    }

    @Test
    public void uploadsSplitsAndOpensTheResults() throws Exception {
        server = SeparationServer.start(PORT, folder.newFolder("server"));
        SpleeterActivity activity = pickSong();
        Songs.waitFor(() -> activity.mMediaPlayer.isPlaying());
        assertEquals(7, coins());

        activity.btnUploadFile.performClick();
        assertTrue(activity.progressDialog.isShowing());
        Songs.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(SpleeterResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("song.mp3", result.getStringExtra("fileName"));
        assertEquals(6, coins());
        assertFalse(activity.mMediaPlayer.isPlaying());
        for (String track : new String[]{"instrumental_path", "vocal_path"}) {
            HttpURLConnection connection = (HttpURLConnection) new URL(result.getStringExtra(track)).openConnection();
            assertEquals(200, connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                assertEquals("RIFF", new String(in.readNBytes(4), "US-ASCII"));
            }
        }
    }

    @Test
    public void withoutCoinsOffersAdsAndPurchaseWhichAddNothingHere() throws Exception {
        application.getSharedPreferences("MyPref", 0).edit().putBoolean("returning_status", true).putInt("coins", 0).commit();
        SpleeterActivity activity = pickSong();
        assertEquals("coins: 0", activity.tvCoins.getText().toString());

        activity.btnUploadFile.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.billingClient.isReady());

        activity.btnUploadFile.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, coins());
        assertNull(activity.progressDialog);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void uploadErrorsLeaveTheCoins() throws Exception {
        // a server that answers every upload with an error
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"error\":true}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        SpleeterActivity activity = pickSong();
        activity.btnUploadFile.performClick();
        Songs.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Some error occurred...", ShadowToast.getTextOfLatestToast());

        server.stop(0);
        server = null;
        activity.btnUploadFile.performClick();
        Songs.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("localhost"));
        assertFalse(activity.progressDialog.isShowing());
        assertEquals(7, coins());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

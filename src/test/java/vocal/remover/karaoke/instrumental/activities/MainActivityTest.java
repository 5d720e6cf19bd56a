/*
 * Checks the song list screen against a FakeMediaStore holding two songs. The first test grants
 * storage before the activity starts. It expects both rows in title order, a tap that opens
 * PlayerActivity with the row's path, and a button that opens SpleeterActivity. The second test
 * starts without the grant and expects an empty screen and a permission request. Once the grant
 * arrives through onRequestPermissionsResult, the list must fill.
 */
package vocal.remover.karaoke.instrumental.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import vocal.remover.karaoke.instrumental.FakeMediaStore;
import vocal.remover.karaoke.instrumental.R;
import vocal.remover.karaoke.instrumental.activities.spleeter.SpleeterActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // A fresh temporary root per test keeps inserted files from leaking between tests.
        FakeMediaStore store = FakeMediaStore.register(folder.getRoot());
        // The two songs get ids 1 and 2. Their titles already sort in this order, so positions 0
        // and 1 match.
        store.addSong("First Song", "First Artist", "Album", "/music/first.mp3");
        store.addSong("Second Song", "Second Artist", "Album", "/music/second.mp3");
    }

    /**
     * findViewHolderForAdapterPosition returns a holder only after the list has been laid out; the
     * tests call layout first.
     */
    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void listsSongsAndOpensTheTappedOne() {
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Without a layout pass, the RecyclerView binds no rows and no view holders exist.
        list.layout(0, 0, 1080, 1920);

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("First Song", rowText(list, 0, R.id.tv_title));
        assertEquals("First Artist", rowText(list, 0, R.id.tv_artist));
        assertEquals("Second Song", rowText(list, 1, R.id.tv_title));
        assertEquals("Second Artist", rowText(list, 1, R.id.tv_artist));

        // Position 1 is the second song, so the started intent must carry "/music/second.mp3" as
        // its "uri" extra.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("/music/second.mp3", started.getStringExtra("uri"));

        activity.findViewById(R.id.btnSpleeter).performClick();
        assertEquals(SpleeterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void asksForStorageAndListsOnceGranted() {
        // Nothing is granted here, so onCreate asks for permission and never sets an adapter.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertNull(list.getAdapter());
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The grant results passed here are not read by MainActivity; the grant on the line above
        // is what its own permission check sees.
        activity.onRequestPermissionsResult(101, shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[]{0, 0});
        assertEquals(2, list.getAdapter().getItemCount());
    }
}

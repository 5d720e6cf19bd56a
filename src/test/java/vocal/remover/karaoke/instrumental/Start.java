package vocal.remover.karaoke.instrumental;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import vocal.remover.karaoke.instrumental.activities.MainActivity;

/**
 * The app's start in its host, as the phone's launcher would do it, with the device's music taken
 * from a folder of MP3 files: mvn test -Dtest=Start -Dsongs=FOLDER (not part of the normal run).
 * Prints the song rows the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        FakeMediaStore store = FakeMediaStore.register(new File("target/media"));
        File[] songs = new File(System.getProperty("songs", ".")).listFiles((dir, name) -> name.toLowerCase().endsWith(".mp3"));
        for (File song : songs) {
            store.addSong(song.getName().replaceAll("(?i)\\.mp3$", ""), "<unknown>", "<unknown>", song.getAbsolutePath());
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.layout(0, 0, 1080, 1920);
        System.out.println("MainActivity shows " + list.getAdapter().getItemCount() + " songs:");
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText()
                    + " - " + ((TextView) list.getChildAt(i).findViewById(R.id.tv_artist)).getText());
        }
    }
}

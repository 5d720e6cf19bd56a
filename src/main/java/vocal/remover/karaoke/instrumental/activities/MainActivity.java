/*
 * Shows the device's music in a list and opens the separation screen from a button. It loads the
 * song list only once the storage read permission is held. If the permission is missing, onCreate
 * asks for it, and onRequestPermissionsResult loads the songs when the answer arrives. loadSongs
 * reads title, artist, album and path from the media store into AudioModel rows and hands them to
 * Mp3Adapter.
 */
package vocal.remover.karaoke.instrumental.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import vocal.remover.karaoke.instrumental.R;
import vocal.remover.karaoke.instrumental.activities.spleeter.SpleeterActivity;
import vocal.remover.karaoke.instrumental.adapters.Mp3Adapter;
import vocal.remover.karaoke.instrumental.models.AudioModel;
import vocal.remover.karaoke.instrumental.utils.AppUtils;

/**
 * Lists the device's songs; tapping one opens it in PlayerActivity.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    RecyclerView recyclerView;
    Button btnSpleeter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppUtils.FirebaseLogging(MainActivity.this, "1", "MainActivity");
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        btnSpleeter = findViewById(R.id.btnSpleeter);
        btnSpleeter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SpleeterActivity.class));
            }
        });
        // Without the permission, loading waits for the callback below, and the list has no
        // adapter until then.
        if (isPermissionAccepted()) {
            loadSongs();
        }
    }

    public boolean isPermissionAccepted() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // RECORD_AUDIO is requested together with storage. Request code 101 must match the
            // check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The code re-checks the storage permission itself instead of reading grantResults. A
        // storage grant alone therefore loads the songs, whatever happens to RECORD_AUDIO.
        if (requestCode == 101 && ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadSongs();
        }
    }

    private void loadSongs() {
        List<AudioModel> audioModelList = new ArrayList<>();
        String[] projection = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA};
        // Only rows whose IS_MUSIC is not "0" are kept, sorted by title.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.Media.IS_MUSIC + " != ?", new String[]{"0"}, MediaStore.Audio.Media.TITLE);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The column indexes follow the projection order: 0 title, 1 artist, 2 album, 3
                // DATA path.
                audioModelList.add(new AudioModel(cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3)));
            }
            cursor.close();
        }
        Log.e(TAG, "loadSongs: " + audioModelList.size() + " songs");
        // Each call builds a new adapter, replacing any earlier list.
        recyclerView.setAdapter(new Mp3Adapter(this, audioModelList));
    }
}

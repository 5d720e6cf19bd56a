package vocal.remover.karaoke.instrumental.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import vocal.remover.karaoke.instrumental.R;
import vocal.remover.karaoke.instrumental.utils.GlobalVariables;

/**
 * Opened by Mp3EncodeService once the instrumental is written. The location is a folder
 * ("Music/Instrumentals") on Android Q and later, the whole file path before.
 */
public class InstrumentalSavedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instrumental_saved);
        TextView tvSavedPath = findViewById(R.id.tvSavedPath);
        tvSavedPath.setText("Instrumental saved in " + GlobalVariables.getInstance().getMp3Uri());
    }
}

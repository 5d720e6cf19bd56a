/*
 * Shows the two tracks produced by a separation step, an instrumental and a vocal, whose paths
 * arrive in the launching intent, and lets the user play either one or download it. onCreate runs
 * in a fixed order: extras first, then views, then listeners, then both players, because the
 * players read the paths and touch the buttons and handlers. Each player prepares asynchronously.
 * The instrumental's prepared callback closes the loading dialog and starts playback, while the
 * vocal's only reveals its play button. A handler per track moves its seek bar once per second,
 * and the two toggles keep at most one track playing.
 */
package vocal.remover.karaoke.instrumental.activities.spleeter;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.IOException;

import vocal.remover.karaoke.instrumental.R;
import vocal.remover.karaoke.instrumental.utils.AppUtils;

public class SpleeterResultActivity extends AppCompatActivity {
    private static final String TAG = "SpleeterResultActivity";
    Button btnDownloadInstrumental, btnDownloadVocal;
    Button btnPlayInstrumental, btnPlayVocal;
    /**
     * Both paths serve twice: as media data sources for the players and as download URIs for
     * downloadMp3.
     */
    String instrumentalPath, vocalPath;
    /**
     * Appended to "instrumental" or "vocal" to form the saved download's file name.
     */
    String fileName;

    SeekBar skInstrumental, skVocal;
    /**
     * mMediaPlayer plays the instrumental and mMediaplayerVocal the vocal; both stay alive until
     * onDestroy releases them.
     */
    MediaPlayer mMediaPlayer, mMediaplayerVocal;
    /**
     * Created in initViews, unlike mHandlerVocal; both are made on the main thread, so their
     * runnables touch the seek bars on that thread.
     */
    private Handler mHandler;
    Runnable mRunnable, mRunnableVocal;
    private Handler mHandlerVocal = new Handler();
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spleeter_result);
        // Stays up until the instrumental prepares, fails in setDataSource, or reports an error;
        // the vocal player never closes it.
        AppUtils.initProgressDialog(this, "Loading");
        initAds();
        // Must come before the player setup, which reads the paths loaded here.
        getExtrasFromIntent();
        // Must come before initListeners and both players, which use the buttons, bars and
        // mHandler set up here.
        initViews();
        initListeners();
        initMediaPlayer();
        initVocalMediaPlayer();

    }

    /**
     * Loads the banner right away and preloads the interstitial, which the confirmation dialog's
     * button later shows only if loading has finished.
     */
    private void initAds() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        //banner
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        //interstitial
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    private void initVocalMediaPlayer() {
        // Hidden until the vocal track is prepared, so toggleVocalPlayPause can't be reached
        // before the player is able to start.
        btnPlayVocal.setVisibility(View.GONE);
        mMediaplayerVocal = new MediaPlayer();
        mMediaplayerVocal.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (mMediaplayerVocal.isPlaying()) {
            mMediaplayerVocal.stop();
            mMediaplayerVocal.reset();
        }
        // If setDataSource throws, prepareAsync never runs, so onPrepared never fires and the
        // vocal play button stays hidden.
        try {
            mMediaplayerVocal.setDataSource(vocalPath);
            mMediaplayerVocal.prepareAsync(); //prepare async to not block main thread
            Log.e(TAG, "initMediaPlayer: Preparing Vocal");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "initMediaPlayer: " + e.getMessage());
        }

        // Setting the listener after prepareAsync still works, because the prepared callback comes
        // through the main looper, which can't run it until onCreate returns.
        mMediaplayerVocal.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.e(TAG, "onPrepared: Mediaplayer has finished preparing vocal");
                btnPlayVocal.setVisibility(View.VISIBLE);
                initializeVocalSeekBar();
            }
        });
    }

    private void initializeVocalSeekBar() {
        // Bar units are whole seconds: a 185,400 ms track gives a max of 185, and at 62,900 ms the
        // progress is 62.
        skVocal.setMax(mMediaplayerVocal.getDuration() / 1000);
        // Reposts itself every 1000 ms, so the bar keeps following playback until onDestroy
        // removes it.
        mRunnableVocal = new Runnable() {
            @Override
            public void run() {
                if (mMediaplayerVocal != null) {
                    int mCurrentPosition = mMediaplayerVocal.getCurrentPosition() / 1000;
                    skVocal.setProgress(mCurrentPosition);
                }
                mHandlerVocal.postDelayed(mRunnableVocal, 1000);
            }
        };
        mHandlerVocal.postDelayed(mRunnableVocal, 1000);
    }

    private void initMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
        }

        // On an I/O failure no prepare takes place and no callback will follow, so the dialog is
        // closed here instead.
        try {
            mMediaPlayer.setDataSource(instrumentalPath);
            mMediaPlayer.prepareAsync(); //prepare async to not block main thread
            Log.e(TAG, "initMediaPlayer: Preparing Instrumental");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "initMediaPlayer: " + e.getMessage());
            AppUtils.dismissProgressDialog();
        }

        // When the instrumental is ready, the loading dialog closes and playback starts at once
        // through togglePlayPause(); when it fails, the dialog closes too.
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "onError: Instrumental " + what + " " + extra);
                AppUtils.dismissProgressDialog();
                // Returning true marks the error as handled, so the player doesn't go on to call a
                // completion listener.
                return true;
            }
        });
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.e(TAG, "onPrepared: Mediaplayer has finished preparing Instrumental");
                AppUtils.dismissProgressDialog();
                // The player is not yet playing at this point, so the toggle starts the
                // instrumental and pauses the vocal if it is playing.
                togglePlayPause();
                initializeSeekBar();
            }
        });
    }

    /**
     * Flips the instrumental between playing and paused and relabels its button. Starting it first
     * pauses the vocal, so the two tracks never sound together.
     */
    private void togglePlayPause() {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            btnPlayInstrumental.setText("Play");
        } else {
            if (mMediaplayerVocal.isPlaying()) {
                mMediaplayerVocal.pause();
                btnPlayVocal.setText("Play");
            }
            mMediaPlayer.start();
            btnPlayInstrumental.setText("Pause");
        }
    }

    /**
     * Mirror of togglePlayPause for the vocal track: starting the vocal pauses the instrumental
     * first.
     */
    private void toggleVocalPlayPause() {
        if (mMediaplayerVocal.isPlaying()) {
            mMediaplayerVocal.pause();
            btnPlayVocal.setText("Play");
            Log.e(TAG, "toggleVocalPlayPause: oya pause");
        } else {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                btnPlayInstrumental.setText("Play");
            }
            mMediaplayerVocal.start();
            btnPlayVocal.setText("Pause");
            Log.e(TAG, "toggleVocalPlayPause: oya start");
        }
    }

    protected void initializeSeekBar() {
        // Same whole-second scale and one-second repost loop as the vocal bar, but driven by
        // mHandler.
        skInstrumental.setMax(mMediaPlayer.getDuration() / 1000);
        mRunnable = new Runnable() {
            @Override
            public void run() {
                if (mMediaPlayer != null) {
                    int mCurrentPosition = mMediaPlayer.getCurrentPosition() / 1000;
                    skInstrumental.setProgress(mCurrentPosition);
                }
                mHandler.postDelayed(mRunnable, 1000);
            }
        };
        mHandler.postDelayed(mRunnable, 1000);
    }

    private void initListeners() {
        btnPlayInstrumental.setOnClickListener(v -> {
            togglePlayPause();
        });
        btnPlayVocal.setOnClickListener(v -> {
            toggleVocalPlayPause();
        });
        // Each download button passes its own track path together with the prefix that starts the
        // saved file name.
        btnDownloadInstrumental.setOnClickListener(v -> {
            downloadMp3(instrumentalPath, "instrumental");
        });
        btnDownloadVocal.setOnClickListener(v -> {
            downloadMp3(vocalPath, "vocal");
        });

    }

    /**
     * Hands the track path, parsed as a URI, to the system DownloadManager, which saves it in the
     * public Downloads folder as prefix plus fileName; for example "vocal" and "song.mp3" give
     * "vocalsong.mp3". Without storage permission it only asks for it and downloads nothing on
     * that tap.
     */
    private void downloadMp3(String filePath, String prefix) {
        if (isPermissionGranted()) {
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            Uri Download_Uri = Uri.parse(filePath);
            DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
            request.setTitle("Vocal Removal Download");
            request.setDescription("Downloading");
            request.setVisibleInDownloadsUi(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, prefix + fileName);
            downloadManager.enqueue(request);
            // The message appears as soon as the request is queued, not when the download
            // completes.
            showDialog(this, "Your download has started, Kindly check your downloads folder to view your files!");
        }
    }

    /**
     * Returns true only when write permission is already held. Otherwise it starts the request
     * with code 101 and returns false at once, before the user has answered.
     */
    private boolean isPermissionGranted() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
            return false;
        }

        return true;
    }

    public void showDialog(Activity activity, String msg) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so its button is the only way out, and that button leads on to the
        // interstitial.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_view);
        TextView text = dialog.findViewById(R.id.text_dialog);
        text.setText(msg);
        Button dialogButton = dialog.findViewById(R.id.btn_dialog);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showInterstitialAds();
            }
        });

        dialog.show();
    }

    protected void getAudioStats() {
        int duration = mMediaPlayer.getDuration() / 1000;
        int durationRemaining = (mMediaPlayer.getDuration() - mMediaPlayer.getCurrentPosition()) / 1000;

    }

    private void showInterstitialAds() {
        // Skips the ad when it hasn't loaded yet, so dismissing the dialog never waits on the
        // network.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.e("TAG", "The interstitial wasn't loaded yet.");
        }
    }

    private void initViews() {
        btnDownloadInstrumental = findViewById(R.id.btnDownloadInstrumental);
        btnDownloadVocal = findViewById(R.id.btnDownloadVocal);
        btnPlayInstrumental = findViewById(R.id.btnPlayInstrumental);
        btnPlayVocal = findViewById(R.id.btnPlayVocal);
        skInstrumental = findViewById(R.id.sk_instrumental);
        skVocal = findViewById(R.id.sk_vocal);
        mHandler = new Handler();
    }

    private void getExtrasFromIntent() {
        // A missing extra leaves its field null, and the players and downloads then receive that
        // null.
        instrumentalPath = getIntent().getStringExtra("instrumental_path");
        vocalPath = getIntent().getStringExtra("vocal_path");
        fileName = getIntent().getStringExtra("fileName");
    }

    /**
     * Pauses rather than releases, so both players keep their positions and can resume when the
     * screen returns. onDestroy releases them.
     */
    private void clearMediaPlayer() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        if (mMediaplayerVocal != null && mMediaplayerVocal.isPlaying()) {
            mMediaplayerVocal.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen silences both tracks while the players stay prepared for resuming.
        clearMediaPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both repost loops are stopped before the players are released, so no runnable polls a
        // released player.
        mHandler.removeCallbacks(mRunnable);
        mHandlerVocal.removeCallbacks(mRunnableVocal);
        mMediaPlayer.release();
        mMediaplayerVocal.release();
    }
}

/*
 * Plays a chosen song, lets the user turn it into an instrumental, then play or save that result.
 * The song's URI arrives as the "uri" string extra. A MediaPlayer plays it while polling threads
 * running this class's run move the seek bar and time label once a second. Remove Vocals starts
 * DecodeToByte, which decodes the MP3 with JLayer into 16-bit PCM bytes, negates bytes 0 and 3 of
 * each 4-byte group and stores the result in extractedSamples. Play Instrumental streams those
 * bytes through the AudioTrack field, and Save hands them to Mp3EncodeService through the
 * GlobalVariables singleton; the decoder's final UI step is what makes those two buttons visible.
 */
package vocal.remover.karaoke.instrumental.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.chibde.visualizer.CircleBarVisualizer;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import vocal.remover.karaoke.instrumental.Mp3EncodeService;
import vocal.remover.karaoke.instrumental.PathUtils;
import vocal.remover.karaoke.instrumental.R;
import vocal.remover.karaoke.instrumental.utils.AppUtils;
import vocal.remover.karaoke.instrumental.utils.GlobalVariables;

/**
 * Acts as its own prepared listener and as the Runnable for the position-polling threads; both
 * share mediaPlayer, which clearMediaPlayer sets to null to end polling.
 */
public class PlayerActivity extends AppCompatActivity implements MediaPlayer.OnPreparedListener, Runnable {

    SeekBar seekBar;
    TextView seekBarHint;
    FloatingActionButton fab;
    Uri Mp3uri;
    TextView tvExtractInstrumental, tvSavingAsMp3;
    AVLoadingIndicatorView avi;

    /**
     * Null until DecodeToByte finishes; written on the decode thread and read by the play and save
     * tasks.
     */
    byte[] extractedSamples = null;
    MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Tells the fab whether to treat the song as playing; set by onPrepared and playSelectedMp3,
     * cleared on pause, on completion and when the instrumental starts.
     */
    boolean wasPlaying = false;
    /**
     * Milliseconds of audio decoded so far; reset at each decode start and read by UI runnables to
     * draw progress.
     */
    float totalMs = 0;
    CircleProgressBar progressBar;
    private FirebaseAnalytics mFirebaseAnalytics;
    boolean vocalsExtracted = false;
    Button btnRemoveVocals;
    Button btnsaveInstrumental;
    Button btnPlayInstrumental;
    CircleBarVisualizer circleBarVisualizer;
    /**
     * Created in initViews and replaced by each PlayTask, which releases the previous track first.
     */
    AudioTrack at;
    private AdView mAdView;
    /**
     * Drives the Play Instrumental label; true from the start of a PlayTask until its
     * onPostExecute or a stop.
     */
    Boolean instrumentalPlaying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        // Views must be found before listeners are set and before initMediaPlayer, which sets the
        // fab icon and the visualizer color.
        initViews();
        initListeners();
        AppUtils.FirebaseLogging(PlayerActivity.this, "2", "PlayerActivity");
        // The starting intent must carry a string extra named "uri"; with no extras at all,
        // getExtras() returns null and this line throws.
        Mp3uri = Uri.parse(getIntent().getExtras().getString("uri"));
        Log.e("TAG", "onCreate: uri is " + Mp3uri.toString());
        initMediaPlayer(Mp3uri);

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
         // The info dialog is shown on every creation of the activity, including recreation after
         // a configuration change.
         showCustomDialog();

    }

    private void showCustomDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        ViewGroup viewGroup = findViewById(android.R.id.content);
        // The content view is given as parent only so the layout parameters resolve; attachToRoot
        // is false, so the dialog view is not added to the activity.
        View dialogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog, viewGroup, false);
        dialogBuilder.setView(dialogView);

        AlertDialog alertDialog = dialogBuilder.create();
        Button btnOk = dialogView.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void initMediaPlayer(Uri mp3uri) {
        // The pause icon is set up front because onPrepared starts playback without a tap.
        fab.setImageDrawable(ContextCompat.getDrawable(this,
                android.R.drawable.ic_media_pause));
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            // On failure a toast shows the error and the method returns, so the player is never
            // prepared and no polling thread or visualizer link is set up.
            mediaPlayer.setDataSource(this.getApplicationContext(), mp3uri);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
            return;
        }

        mediaPlayer.setOnPreparedListener(this);
        // Returns at once; onPrepared starts playback once preparation completes.
        mediaPlayer.prepareAsync();

        circleBarVisualizer.setColor(ContextCompat.getColor(this, R.color.colorAccent));
        circleBarVisualizer.setPlayer(mediaPlayer.getAudioSessionId());

        // This polling thread starts before preparation finishes, and onPrepared starts another
        // one, so two loops can update the seek bar.
        Thread mediaPlayerThread = new Thread(this);
        mediaPlayerThread.start();
    }


    private void initListeners() {
        btnPlayInstrumental.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.FirebaseLogging(PlayerActivity.this, "2", "PlayInstrumentalButton");
                togglePlayPause();
            }
        });

        btnsaveInstrumental.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppUtils.FirebaseLogging(PlayerActivity.this, "2", "Btn Save Instrumental Clicked");
                // Halts instrumental playback and resets its label before the file-name prompt
                // opens.
                stopPlayingInstrumental();
                LayoutInflater li = LayoutInflater.from(PlayerActivity.this);
                View promptsView = li.inflate(R.layout.prompts, null);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PlayerActivity.this);

                alertDialogBuilder.setView(promptsView);

                final EditText userInput = promptsView
                        .findViewById(R.id.editTextDialogUserInput);

                // Not cancelable, so only OK or Cancel closes the prompt.
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // The text is passed on as typed, empty included; this
                                        // class applies no naming checks.
                                        final String fileName = userInput.getText().toString();
                                        class SaveTask extends AsyncTask<Void, Void, Void> {
                                            @Override
                                            protected Void doInBackground(Void... voids) {
                                                // The samples travel through the GlobalVariables
                                                // singleton; the intent carries only the file name.
                                                GlobalVariables.getInstance().setSamples(extractedSamples);
                                                final Intent mpegEncodeServiceIntent = new Intent(PlayerActivity.this, Mp3EncodeService.class);
                                                mpegEncodeServiceIntent.putExtra("filename", fileName);
                                                // From API 26 the service is started with
                                                // startForegroundService, and the platform then
                                                // expects it to call startForeground soon after
                                                // starting.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    PlayerActivity.this.startForegroundService(mpegEncodeServiceIntent);
                                                } else {
                                                    PlayerActivity.this.startService(mpegEncodeServiceIntent);
                                                }
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Void aVoid) {
                                                super.onPostExecute(aVoid);
                                            }
                                        }
                                        new SaveTask().execute();
                                        // Hides the save and play buttons and shows the spinner
                                        // and saving text; this class never restores them, so the
                                        // screen stays in its saving state.
                                        btnsaveInstrumental.setVisibility(View.GONE);


                                        avi.smoothToShow();
                                        tvSavingAsMp3.setVisibility(View.VISIBLE);
                                        btnPlayInstrumental.setVisibility(View.GONE);


                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                final AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

        btnRemoveVocals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.FirebaseLogging(PlayerActivity.this, "2", "Btn Remove Vocals Clicked");
                // Decoding runs on an AsyncTask; the progress circle and label shown here are
                // hidden by that task when it finishes or fails to open the file.
                new DecodeToByte().execute();
                progressBar.setVisibility(View.VISIBLE);
                tvExtractInstrumental.setVisibility(View.VISIBLE);
                btnRemoveVocals.setVisibility(View.GONE);
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSelectedMp3(Mp3uri);
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Clearing wasPlaying makes the next fab tap call start(), which replays the song
                // from the beginning after completion.
                wasPlaying = false;
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekBarHint.setVisibility(View.VISIBLE);

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                seekBarHint.setVisibility(View.VISIBLE);
                // Any change while the player is paused, including progress set by a polling
                // thread, switches the fab to the play icon.
                if (progress > 0 && mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    fab.setImageDrawable(ContextCompat.getDrawable(PlayerActivity.this,
                            android.R.drawable.ic_media_play));

                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Progress is in milliseconds because the bar's max is the duration; seeking
                // applies only while playing, so a drag while paused moves the bar but not the
                // player.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.seekTo(seekBar.getProgress());
                }
            }
        });
    }


    /**
     * Reads the whole MP3 into memory as PCM and builds extractedSamples; startMs stays 0, so
     * decoding begins at the first frame and stops after maxMs of audio or at end of stream.
     */
    private class DecodeToByte extends AsyncTask<Void, Void, Void> {
        int startMs = 0;
        int maxMs = 0;

        @Override
        protected Void doInBackground(Void... voids) {
            Log.e("logmessage", "started");

            // Reset so that a second run starts its progress from zero.
            totalMs = 0;
            ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
            FileInputStream fis = null;
            // From API 26, content URIs are turned into a file path by PathUtils; below that they
            // are opened through the content resolver. Either way the stream must be a
            // FileInputStream, since its channel size feeds the length estimate below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                String path;
                if (Mp3uri.toString().contains("content://")) {


                    path = PathUtils.getPath(getApplicationContext(), Mp3uri);
                    Log.e("TAG", "doInBackground: " + path);
                } else {
                    path = Mp3uri.getPath();
                    Log.e("TAG", "doInBackground:  lolipop" + path + " and " + Mp3uri.getPath());
                }
                File file = new File(path);

                try {
                    fis = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    Log.e("logmessage", e.getMessage());
                }
            } else {

                if (Mp3uri.toString().contains("content")) {
                    try {
                        fis = (FileInputStream) getContentResolver().openInputStream(Mp3uri);
                        Log.e("contentresolver", "contentresolver");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Log.e("logmessage", e.getMessage());
                    }
                } else {
                    Log.e("TAG", "doInBackground: dd " + Mp3uri.getPath());
                    File file = new File(Mp3uri.getPath());

                    try {
                        fis = new FileInputStream(file);
                        Log.e("TAG", "doInBackground:  lolipop" + Mp3uri.getPath() + " and " + Mp3uri.toString());
                    } catch (FileNotFoundException e) {
                        Log.e("logmessage", e.getMessage());
                    }
                }
            }


            // Any open failure ends the task here, after hiding the progress views and showing a
            // toast.
            if (fis == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        tvExtractInstrumental.setVisibility(View.GONE);
                        Toast.makeText(PlayerActivity.this, "Cannot open this song", Toast.LENGTH_LONG).show();
                    }
                });
                return null;
            }
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fis, 8 * 1024);

            try {
                Bitstream bitstream = new Bitstream(bufferedInputStream);
                Decoder decoder = new Decoder();

                Header frameHeader;
                SampleBuffer sampleBuffer;

                boolean done = false;
                // With startMs at 0, skipping turns false on the first frame, since totalMs is
                // then at least 0.
                boolean skipping = true;

                Log.e("logerror", "before while loop");

                // maxMs holds the song's length in milliseconds, which JLayer reckons from the
                // file's size and the first frame; the loop uses it as a cap, and totalMs / maxMs
                // * 100 is the progress.
                maxMs = (int) bitstream.readFrame().total_ms((int) fis.getChannel().size());

                Log.e("logmessage", "frame size:  calc frame size: " + bitstream.readFrame().bitrate_instant());

                while (!done) {

                    // readFrame returns null at end of stream, which ends the loop below.
                    frameHeader = bitstream.readFrame();

                    if (frameHeader != null) {
                        // Example: at 44.1 kHz an MPEG-1 Layer III frame lasts 1152 / 44100 s,
                        // about 26.12 ms, so a 180000 ms song reaches 50 % after about 3446
                        // frames.
                        totalMs += frameHeader.ms_per_frame();
                        // One UI post per frame; totalMs is read when the runnable runs, so the
                        // drawn value may already be further along.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateProgressbar((totalMs / maxMs) * 100);
                            }
                        });

                        if (totalMs >= startMs) {
                            skipping = false;
                        }
                        if (!skipping) {
                            sampleBuffer = (SampleBuffer) decoder.decodeFrame(frameHeader, bitstream);
                            short outShorts[] = sampleBuffer.getBuffer();
                            // little-endian 16-bit PCM
                            for (short outShort : outShorts) {
                                output.write(outShort & 0xff);
                                output.write((outShort >> 8) & 0xff);
                            }

                        }
                        // The cap stops decoding once maxMs of audio has been counted, even if
                        // frames remain.
                        if (totalMs >= (startMs + maxMs)) {
                            done = true;
                        }
                    } else {
                        done = true;
                    }

                    // Releases the current frame before the next readFrame.
                    bitstream.closeFrame();
                }
                bitstream.close();
                byte[] audioSamples = output.toByteArray();

                byte[] invertedAudioSamples = new byte[audioSamples.length];

                // Works on 4-byte groups. For two-channel 16-bit output each group is one
                // interleaved frame (left low, left high, right low, right high). Bytes 0 and 3
                // are negated and bytes 1 and 2 copied, so 0x10 becomes 0xF0.
                // The bound length - 4 leaves the last group and any trailing bytes at zero: with
                // 8 bytes only k = 0 runs.
                for (int k = 0; k < audioSamples.length - 4; k += 4) {
                    // Negation wraps within a byte: 0x80 (-128) times -1 is 128, which casts back
                    // to -128.
                    invertedAudioSamples[k + 0] = (byte) (audioSamples[k] * -1);
                    invertedAudioSamples[k + 1] = audioSamples[k + 1];
                    invertedAudioSamples[k + 2] = audioSamples[k + 2];
                    invertedAudioSamples[k + 3] = (byte) (audioSamples[k + 3] * -1);
                }
                // Published before the UI step below makes the play and save buttons visible.
                extractedSamples = invertedAudioSamples;

                Log.e("popomesage", "lets get herefirst " + invertedAudioSamples[7] + "lst is " + invertedAudioSamples[4400]);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgressbar(100);
                        btnsaveInstrumental.setVisibility(View.VISIBLE);
                        btnPlayInstrumental.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        tvExtractInstrumental.setVisibility(View.GONE);
                    }
                });

                Log.e("logerror", "Audiotrack size " + output.toByteArray().length);
            } catch (BitstreamException e) {
                // Decode errors are only logged: the progress views stay visible and
                // extractedSamples keeps its earlier value.
                Log.e("logerror", "Bitstream error" + e.getMessage(), e);
            } catch (DecoderException e) {
                Log.e("logerror", "Decoder error" + e.getMessage(), e);
            } catch (IOException e) {
                Log.e("logerror", "IO error" + e.getMessage(), e);
            } finally {
                Log.e("logerror", "finally");
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        protected void onPostExecute(Long result) {

        }
    }

    /**
     * Runs only while an instrumental is playing; any exception from pause is printed and ignored.
     */
    private void stopPlayingInstrumental() {
        if (instrumentalPlaying) {
            instrumentalPlaying = false;
            btnPlayInstrumental.setText("Play Instrumental");
            try {
                at.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starting pauses the song player and sets the fab to its play icon, so the two sources do not
     * sound together; stopping only pauses the current track and resets the label.
     */
    private void togglePlayPause() {
        if (!instrumentalPlaying) {
            btnPlayInstrumental.setText("Stop Playing");
            instrumentalPlaying = true;
            mediaPlayer.pause();
            wasPlaying = false;
            fab.setImageDrawable(ContextCompat.getDrawable(this, android.R.drawable.ic_media_play));

            class PlayTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... voids) {
                    // Sets the music volume before each instrumental play.
                    setMaximumVolume();
                    // The buffer is sized from the 44100 Hz mono minimum and doubled, while the
                    // track runs at 88200 Hz. For two-channel 44.1 kHz input, 88200 mono samples
                    // per second play the interleaved left and right samples in turn at the song's
                    // speed.
                    int bufferSize = AudioTrack.getMinBufferSize(44100,
                            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    // Releases the track left by initViews or a previous play before replacing it.
                    at.release();
                    at = new AudioTrack(AudioManager.STREAM_MUSIC,
                            88200, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                            bufferSize*2, AudioTrack.MODE_STREAM);
                    at.play();
                    Log.e("logmessage",  "played: about to write");
                    // In MODE_STREAM write blocks until every byte is queued, so this background
                    // thread is held for about the song's length; the track is released right
                    // after.
                    at.write(extractedSamples, 0, extractedSamples.length);
                    at.release();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    // Runs on the UI thread after the write returns.
                    btnPlayInstrumental.setText("Play Instrumental");
                    instrumentalPlaying = false;
                }
            }
            new PlayTask().execute();
        } else {
            instrumentalPlaying = false;
            btnPlayInstrumental.setText("Play Instrumental");
            try {
                at.pause();
            } catch (Exception e) {

            }
        }
    }


    /**
     * Sets the music stream to volume index 13 with flags 0, so no volume UI appears; the stream's
     * maximum is never queried.
     */
    private void setMaximumVolume() {

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 13, 0);
    }


    private void initViews() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(PlayerActivity.this);
        seekBar = findViewById(R.id.playerSeekbar);
        seekBarHint = findViewById(R.id.textview);
        fab = findViewById(R.id.fab);
        tvExtractInstrumental = findViewById(R.id.tvExtractInstrumental);
        avi = findViewById(R.id.avi);
        tvSavingAsMp3 = findViewById(R.id.tvSavingAsMp3);
        btnRemoveVocals = findViewById(R.id.btnRemoveVocals);
        btnsaveInstrumental = findViewById(R.id.btnSaveInstrumental);
        btnPlayInstrumental = findViewById(R.id.btnPlayRemoveVocals);
        circleBarVisualizer = findViewById(R.id.visualizer);
        progressBar = findViewById(R.id.line_progress);
        // An initial track is built here so at is not null when PlayTask, stopPlayingInstrumental,
        // onDestroy or onBackPressed first use it.
        int bufferSize = AudioTrack.getMinBufferSize(44100,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        at = new AudioTrack(AudioManager.STREAM_MUSIC,
                88200, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                bufferSize, AudioTrack.MODE_STREAM);
    }

    /**
     * Logs the title tag, or "no title" when it is absent or empty; nothing else is read.
     */
    private void getAudioDetails(Uri mp3uri) {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(this, mp3uri);

        String title = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (title != null && !title.isEmpty()) {
            Log.e("logmessage", title);
        } else {
            Log.e("logmessage", "no title");
        }
    }

    /**
     * The uri argument is not consulted; the prepared player is toggled. wasPlaying, not
     * isPlaying, picks the branch, so when it is true but the player is not playing, a tap does
     * nothing.
     */
    private void playSelectedMp3(Uri uri) {
        if (!wasPlaying) {
            wasPlaying = true;
            mediaPlayer.start();
            fab.setImageDrawable(ContextCompat.getDrawable(this, android.R.drawable.ic_media_pause));
        } else {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                wasPlaying = false;
                fab.setImageDrawable(ContextCompat.getDrawable(this, android.R.drawable.ic_media_play));
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playback starts without a tap, and the seek bar range becomes the duration in
        // milliseconds, the same unit getCurrentPosition gives in run.
        mediaPlayer.start();
        wasPlaying = true;
        seekBar.setMax(mediaPlayer.getDuration());
        // Starts another polling thread now that the duration is known.
        Thread mediaPlayerThread = new Thread(this);
        mediaPlayerThread.start();
    }

    private void clearMediaPlayer() {

        // Called from onDestroy; the null makes run's loop and its UI runnable stop.
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    @Override
    public void run() {

        int currentPosition = mediaPlayer.getCurrentPosition();
        int total = mediaPlayer.getDuration();
        Log.e("runnable", "runnable");
        Log.e("mediaplayer", mediaPlayer.isPlaying() + "");
        // Runs while the position is below the duration, rechecking the position after each
        // one-second sleep.
        while (mediaPlayer != null && currentPosition < total) {
            try {
                Thread.sleep(1000);
                currentPosition = mediaPlayer.getCurrentPosition();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mediaPlayer == null) {
                            return;
                        }
                        int duration = mediaPlayer.getCurrentPosition();
                        seekBarHint.setVisibility(View.VISIBLE);
                        // For 125000 ms, minutes is 2 and seconds is 125 - 120 = 5, giving "02 :
                        // 05"; minutes past 99 print more than two digits.
                        String hms = String.format("%02d : %02d",
                                TimeUnit.MILLISECONDS.toMinutes(duration),
                                TimeUnit.MILLISECONDS.toSeconds(duration) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
                        );
                        seekBarHint.setText(hms);
                    }
                });
            } catch (InterruptedException e) {
                Log.e("error", "error");
                return;
            } catch (Exception e) {
                Log.e("error", "error2");
                return;
            }

            // Set from this background thread; it also fires the listener's onProgressChanged.
            seekBar.setProgress(currentPosition);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The song player is stopped, released and set to null, then the current AudioTrack is
        // released.
        clearMediaPlayer();
        at.release();
    }

    private void updateProgressbar(float percentage) {
        // Truncates to an int, so 37.9 becomes 37.
        progressBar.setProgress((int) percentage);
    }

    @Override
    public void onBackPressed() {
        // Finishes first, then stops and releases the track; any exception, such as one from a
        // track already released, is swallowed.
        finish();
        try {
            at.stop();
            at.release();
        } catch (Exception e) {

        }

    }
}

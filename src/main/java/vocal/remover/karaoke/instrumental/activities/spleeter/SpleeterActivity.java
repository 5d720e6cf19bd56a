/*
 * Lets the user pick an MP3, preview it, upload it to a vocal-separation server and open the
 * result screen, with each run paid for from a coin balance kept in shared preferences. onCreate
 * sets up ads, views, preferences and listeners in that order. Choosing a file returns through
 * onActivityResult, which resolves a filesystem path, shows the player controls and starts
 * playback. The upload button checks the balance, then uploadFile posts the file and, on success,
 * splitStems asks the server to process it, deducts one coin and starts SpleeterResultActivity
 * with the returned paths. Coins are earned from rewarded ads (one each) or by consuming a Play
 * Billing purchase (ten each).
 */
package vocal.remover.karaoke.instrumental.activities.spleeter;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import vocal.remover.karaoke.instrumental.PathUtils;
import vocal.remover.karaoke.instrumental.R;
import vocal.remover.karaoke.instrumental.models.AudioResultResponse;
import vocal.remover.karaoke.instrumental.spleeter.ApiClient;
import vocal.remover.karaoke.instrumental.spleeter.ApiInterface;
import vocal.remover.karaoke.instrumental.spleeter.UploadAudioResponse;
import vocal.remover.karaoke.instrumental.utils.AppUtils;

public class SpleeterActivity extends AppCompatActivity {
    private static final String TAG = "SpleeterActivity";
    /**
     * Preferences key set to true once the starting balance has been written, so the seven-coin
     * grant happens only on a launch where this flag is still absent.
     */
    private static final String RETURNING_STATUS = "returning_status";
    /**
     * Filesystem path of the chosen song, set in onActivityResult; uploadFile builds its File from
     * it and splitStems reuses its name for the result screen.
     */
    String selectedAudioFile = "";
    /**
     * Original picker URI, kept alongside the path because uploadFile asks the content resolver
     * for its MIME type.
     */
    Uri selectedFileUri;
    ProgressDialog progressDialog;
    /**
     * Built when the activity is constructed, so every upload and processing call goes through
     * this one Retrofit service.
     */
    ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
    Button btnSelectFile,btnUploadFile;
    LinearLayout lyControls;
    FloatingActionButton btnPlayPause;
    MediaPlayer mMediaPlayer;
    SeekBar songSeekbar;
    /**
     * Seekbar refresh task that reposts itself every second, so it has to be removed from mHandler
     * before a new player is set up and when the activity is destroyed.
     */
    Runnable mRunnable;
    private Handler mHandler = new Handler();
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Preferences file holding the coin balance; the editor below is reused by every balance
     * change.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    TextView tvCoins;
    /**
     * Created anew each time the user chooses to purchase coins, and also used by handlePurchase
     * to consume the bought item.
     */
    BillingClient billingClient;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spleeter);
        // Order matters: initObjects writes to tvCoins and initListeners reads pref, so both must
        // run after initViews has looked up the views; initAds finds the banner view, which
        // setContentView has already inflated.
        initAds();
        initViews();
        initObjects();
        initListeners();
    }

    /**
     * Connects a Play Billing client and, once setup reports OK, starts the purchase flow;
     * completed purchases come back through the listener below to handlePurchase.
     */
    private void initBillingClient() {
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {

                // A result other than OK, for example the user cancelling, or a null list grants
                // nothing.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    for (Purchase purchase : list) {
                        handlePurchase(purchase);
                    }
                }
            }
        };

        // enablePendingPurchases lets pending purchases be delivered; they reach handlePurchase
        // but are skipped there until their state is PURCHASED.
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready, query the products on sale.
                    queryAvaliableProducts(billingClient);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Grants coins for a finished purchase by consuming it; consuming is what lets the same
     * ten_coins item be bought again, and coins are added only once the consume call reports OK.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Each consumed ten_coins purchase adds ten, so a balance of 0 becomes 10.
                    addCoins(10);
                }
            }
        });
    }

    /**
     * Looks up the ten_coins in-app product and opens the Play purchase sheet for each SKU
     * returned, so tapping Purchase Coins leads straight to checkout with no product list shown
     * first.
     */
    private void queryAvaliableProducts(BillingClient billingClient) {

        List<String> skuList = new ArrayList<>();
        skuList.add("ten_coins");

        SkuDetailsParams.Builder skuDetailsParams;
        skuDetailsParams = SkuDetailsParams.newBuilder();
        skuDetailsParams
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP);
        SkuDetailsParams params = skuDetailsParams.build();
        billingClient.querySkuDetailsAsync(params,
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                                     @Nullable List<SkuDetails> skuDetailsList) {

                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK && !skuDetailsList.isEmpty()){
                            for (SkuDetails skuDetails : skuDetailsList) {
                                BillingFlowParams billingFlowParams = BillingFlowParams
                                        .newBuilder()
                                        .setSkuDetails(skuDetails)
                                        .build();

                                billingClient.launchBillingFlow(SpleeterActivity.this,billingFlowParams).getResponseCode();
                            }
                        }
                    }
                }
        );
    }

    /**
     * Loads the balance store; on a returning run it shows the saved balance, otherwise it records
     * the returning flag and a starting balance of 7.
     */
    private void initObjects() {
        pref = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        editor = pref.edit();
        if(pref.getBoolean(RETURNING_STATUS,false)){
            tvCoins.setText("coins: " + pref.getInt("coins",-1));
        }else {
            editor.putBoolean(RETURNING_STATUS,true);
            editor.putInt("coins", 7);
            // commit writes synchronously, so the starting balance is stored before the upload
            // button can read it.
            editor.commit(); // commit changes
        }

    }

    /**
     * Replaces progressDialog with a new spinner dialog on each call, so dismissProgressDialog
     * closes the latest one.
     */
    private void initProgressDialog(String message){
        // Initialize a new instance of ProgressDialog
        progressDialog = new ProgressDialog(this);

        // Set progress dialog message
        progressDialog.setMessage(message);
        progressDialog.setTitle("Please Wait..");

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        // Not cancelable, so the user cannot close the spinner while an upload or processing
        // request runs; only the request callbacks and error paths dismiss it.
        progressDialog.setCancelable(false);
    }

    /**
     * Tolerates being called when no dialog was created or it is already closed, since several
     * callbacks and error paths call it.
     */
    private void dismissProgressDialog(){
        if (progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    private void initListeners(){
        btnSelectFile.setOnClickListener(view -> selectMusic());
        btnUploadFile.setOnClickListener(view -> {
            // A balance of zero or less, including the -1 default for a missing key, blocks the
            // upload and offers ads or a purchase instead; with 1 coin the upload proceeds and the
            // coin is only taken after processing succeeds.
            if(pref.getInt("coins",-1) <=0){
               showAddCoinsDialog();
            }
            else{
                // selectedFileUri stays null until a song has been picked in onActivityResult, and
                // uploadFile needs it for the MIME lookup.
                uploadFile(selectedFileUri);
            }
        });
        btnPlayPause.setOnClickListener(view -> togglePlayPause());
    }

    /**
     * Offers two ways to earn coins: Watch Ads shows a rewarded video (one coin per reward) and
     * Purchase Coins starts the billing flow (ten coins per consumed purchase).
     */
    private void showAddCoinsDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("You need coins to remove vocals. You can either watch ads for more coins or purchase coins.");
        builder.setCancelable(true);
        builder.setPositiveButton(
                "Watch Ads",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showVideoAds();
                        dialog.cancel();
                    }
                });

        builder.setNeutralButton(
                "Purchase Coins",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        initBillingClient();
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }
    private void showVideoAds(){
        // If the ad has not finished loading, nothing is shown and the tap only logs; a new ad is
        // requested each time one closes.
        if (mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show();
        } else {
            Log.e(TAG,"showVideoAds: not loaded yet");
        }
    }

    /**
     * Opens a system picker for MP3 audio when storage access is granted; without it the call only
     * requests permission and returns without opening the picker. Request code 1 ties the result
     * to onActivityResult.
     */
    private void selectMusic() {
        if(isPermissionAccepted()){
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("audio/mpeg");
            startActivityForResult(Intent.createChooser(intent, "Select Audio File"), 1);
        }
    }

    private void initViews() {
        btnSelectFile = findViewById(R.id.btnSelectMusic);
        btnUploadFile = findViewById(R.id.btnUpload);
        lyControls = findViewById(R.id.lyControls);
        btnPlayPause = findViewById(R.id.fab);
        songSeekbar = findViewById(R.id.playerSeekbar);
        tvCoins = findViewById(R.id.tvCoins);
        // Player controls start hidden and appear once a song has been chosen.
        lyControls.setVisibility(View.GONE);
    }

    /**
     * Starts the ads SDK, loads the banner and prepares the rewarded video ad, attaching its
     * listener before the first load so reward and close events are caught.
     */
    private void initAds() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        // Load ads into Banner Ads
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


        // Load Video Ads
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(rewardedVideoAdListener());
        loadRewardedVideoAd();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only the picker started by selectMusic (request code 1), and only when it
        // returned a URI.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();

            // This MediaStore lookup is only logged; the path used below comes from PathUtils or
            // from the URI itself.
            String src = getRealPathFromURI(uri);
            Log.e(TAG, "onActivityResult: Real Path is = "+ src );

            Log.e( "TAG1", "onActivityResult: " + uri.toString());
            String uriString ;
            // Content URIs are resolved to a filesystem path; other schemes use the URI text as
            // the path.
            if (uri.getScheme().equals("content")){
                uriString  = PathUtils.getPath(SpleeterActivity.this, uri);
                Log.e( "TAG2", "onActivityResult: " + PathUtils.getPath(SpleeterActivity.this, uri));
            }else{
                uriString = uri.toString();
            }
            // A null path means no local file could be found, so nothing is stored and the
            // controls stay as they were.
            if (uriString == null) {
                Toast.makeText(this, "Cannot open this file, kindly pick a song saved on the phone", Toast.LENGTH_LONG).show();
                return;
            }
            // Some providers return paths prefixed with raw:, for example
            // raw:/storage/emulated/0/Download/song.mp3, which becomes
            // /storage/emulated/0/Download/song.mp3 so File and MediaPlayer can open it.
            if (uriString.startsWith("raw:")){
                uriString = uriString.replace("raw:", "");
            }
            selectedFileUri = data.getData();
            selectedAudioFile = uriString;
            lyControls.setVisibility(View.VISIBLE);
            // Replaces any earlier player; the new one starts playing once prepared.
            initMediaPlayer(selectedAudioFile);
        }

    }

    /**
     * Returns true only when read-storage permission is already held; otherwise it asks for both
     * record-audio and storage permission under request code 101 and returns false, so the caller
     * does nothing this time.
     */
    public boolean isPermissionAccepted() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(SpleeterActivity.this, Manifest.permission.RECORD_AUDIO)) {
                ActivityCompat.requestPermissions(SpleeterActivity.this, new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
            } else {
                ActivityCompat.requestPermissions(SpleeterActivity.this, new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
            }
        }else {
            return true;
        }

        return false;
    }

    /**
     * Queries the URI for the DATA column and returns its first row, or null when the query yields
     * no cursor, no rows or no such column; the cursor is closed before returning.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(this, contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        if (cursor == null) {
            return null;
        }
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        String result = cursor.moveToFirst() && column_index >= 0 ? cursor.getString(column_index) : null;
        cursor.close();
        return result;
    }

    /**
     * Sends the chosen song as a multipart part named fileName plus a small text part; on success
     * the server's stored file name goes to splitStems, which opens its own dialog after this one
     * is dismissed.
     */
    private void uploadFile(Uri fileUri) {
        initProgressDialog("Uploading Song...");

        // The File is built from the stored path rather than from fileUri; its existence is only
        // logged, and the request goes ahead either way.
        File file = new File(selectedAudioFile);

        if (file.exists()){
            Log.e(TAG, "uploadFile Exists - " + file.getName() + file.getPath());
        }else {
            Log.e(TAG, "uploadFile Does not exist");
        }
        // Parsing any Media type file
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), "json");
        // The part's media type is the one the content resolver reports for the picked URI.
        RequestBody fileBody = RequestBody.create(MediaType.parse(getContentResolver().getType(fileUri)), file);

        try {
            // createFormData rejects some characters in file names with IllegalArgumentException,
            // caught below to ask the user to rename the song.
            MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("fileName", file.getName(), fileBody);

            apiInterface.uploadMp3(fileToUpload, requestBody).enqueue(new Callback<UploadAudioResponse>() {
                @Override
                public void onResponse(Call<UploadAudioResponse> call, Response<UploadAudioResponse> response) {
                    // Success needs both a parsed body and isError false; anything else, including
                    // an HTTP error with no body, takes the error branch.
                    if (response.body() != null && !response.body().isError()) {
                        Toast.makeText(getApplicationContext(), "File Uploaded Successfully...", Toast.LENGTH_LONG).show();
                        UploadAudioResponse audioResponse = response.body();
                        String fileName = audioResponse.getFile_name();
                        Log.e(TAG, "onResponse: File Name = " + response.body().getFile_name() + " File Path = " + response.body().getFile_path());
                        dismissProgressDialog();
                        // The server's file name, not the local one, identifies the upload for
                        // processing.
                        splitStems(fileName);
                    } else {
                        dismissProgressDialog();
                        Toast.makeText(getApplicationContext(), "Some error occurred...", Toast.LENGTH_LONG).show();
                        Log.e(TAG, "onResponse: Error: " + response.errorBody());
                    }
                }

                @Override
                public void onFailure(Call<UploadAudioResponse> call, Throwable t) {
                    dismissProgressDialog();
                    Toast.makeText(getApplicationContext(), t.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }catch (IllegalArgumentException e){
            dismissProgressDialog();
            Toast.makeText(this, "The song name contains illegal characters, kindly rename and try again", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the server to separate the uploaded file; when a body comes back it pauses the preview,
     * takes one coin and opens SpleeterResultActivity with the instrumental and vocal paths plus
     * the local file name.
     */
    private void splitStems(String fileName) {
        initProgressDialog("Removing Vocals...");

        apiInterface.processMp3(fileName).enqueue(new Callback<AudioResultResponse>() {
            @Override
            public void onResponse(Call<AudioResultResponse> call, Response<AudioResultResponse> response) {
                dismissProgressDialog();
                // No coin is taken when the response has no body or the call fails.
                if (response.body() == null) {
                    Toast.makeText(getApplicationContext(), "Some error occurred...", Toast.LENGTH_LONG).show();
                    Log.e(TAG, "onResponse: Error: " + response.errorBody());
                    return;
                }
                Log.e(TAG, "onResponse: FilePath = " + response.body().getFile_path());
                Log.e(TAG, "onResponse: InstrumentalPath" + response.body().getInstrumental_path());
                Log.e(TAG, "onResponse: VocalPath" + response.body().getVocal_path());
                Log.e(TAG, "onResponse: message" + response.body().getMessage());
                clearMediaPlayer();
                // Charging happens only here, after processing returns: with 7 coins, one
                // successful split leaves 6.
                deductCoins(1);
                Intent intent = new Intent(SpleeterActivity.this, SpleeterResultActivity.class);
                intent.putExtra("instrumental_path",response.body().getInstrumental_path());
                intent.putExtra("vocal_path",response.body().getVocal_path());
                // Passes the local song's name, taken from selectedAudioFile rather than the
                // server name.
                intent.putExtra("fileName",new File(selectedAudioFile).getName());
                startActivity(intent);
            }

            @Override
            public void onFailure(Call<AudioResultResponse> call, Throwable t) {
                dismissProgressDialog();
                Toast.makeText(SpleeterActivity.this, "failed " + t.getMessage(), Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Builds a fresh player for the path: the pending seekbar task is removed and any old player
     * released first, so one player and one refresh loop remain. Preparation is asynchronous, and
     * the prepared listener starts playback and the seekbar.
     */
    private void initMediaPlayer(String audioPath) {
        mHandler.removeCallbacks(mRunnable);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
        }
        try {
            mMediaPlayer.setDataSource(audioPath);
            mMediaPlayer.prepareAsync();
            Log.e(TAG, "initMediaPlayer: Preparing Instrumental");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "initMediaPlayer: " + e.getMessage());
        }

        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Log.e(TAG, "onPrepared: Mediaplayer has finished preparing Instrumental");
                AppUtils.dismissProgressDialog();
                // The new player is not playing yet, so this toggle starts it and shows the pause
                // icon.
                togglePlayPause();
                initializeSeekBar();
            }
        });
    }

    /**
     * Flips between playing and paused and swaps the button icon to match; it requires
     * mMediaPlayer to have been created by initMediaPlayer.
     */
    private void togglePlayPause() {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            btnPlayPause.setImageResource(android.R.drawable.ic_media_play);

        } else {
            mMediaPlayer.start();
            btnPlayPause.setImageResource(R.drawable.ic_pause);

        }

    }

    /**
     * Works in whole seconds: a 185400 ms song gives a max of 185, and at 61900 ms the bar shows
     * 61. The task repeats every 1000 ms until it is removed in initMediaPlayer or onDestroy.
     */
    protected void initializeSeekBar() {
        songSeekbar.setMax(mMediaPlayer.getDuration() / 1000);

        mRunnable = new Runnable() {
            @Override
            public void run() {
                if (mMediaPlayer != null) {
                    int mCurrentPosition = mMediaPlayer.getCurrentPosition() / 1000; // In seconds
                    songSeekbar.setProgress(mCurrentPosition);
                }
                mHandler.postDelayed(mRunnable, 1000);
            }
        };
        mHandler.postDelayed(mRunnable, 1000);
    }

    /**
     * Only pauses; the player keeps its resources until onDestroy or the next initMediaPlayer
     * releases it.
     */
    private void clearMediaPlayer() {
        if (mMediaPlayer != null){
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.pause();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        clearMediaPlayer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        clearMediaPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the once-a-second seekbar task before releasing the player it reads.
        mHandler.removeCallbacks(mRunnable);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
    }

    /**
     * Only two events act: a closed ad triggers loading the next one, so a later Watch Ads tap can
     * find one ready, and a reward grants one coin.
     */
    RewardedVideoAdListener rewardedVideoAdListener(){
        return new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {

            }

            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {

            }

            @Override
            public void onRewardedVideoAdClosed() {
                loadRewardedVideoAd();
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                // Each rewarded view adds one coin, so 0 becomes 1, enough for one more upload.
                addCoins(1);
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {

            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {

            }

            @Override
            public void onRewardedVideoCompleted() {

            }
        };
    }
    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID", new AdRequest.Builder().build());
    }

    /**
     * Reads the balance, adds, writes it back with a synchronous commit, then shows the stored
     * value. A missing key counts as -1, so adding 1 gives 0.
     */
    private void addCoins(int amount){
        int coins = pref.getInt("coins",-1);
        coins = coins + amount;
        editor.putInt("coins", coins);
        editor.commit(); // commit changes

        tvCoins.setText("coins: " + pref.getInt("coins",-1) );
    }
    /**
     * Subtracts the same way addCoins adds; the lower bound is kept before upload by the listener
     * that requires a positive balance.
     */
    private void deductCoins(int amount){
        int coins = pref.getInt("coins",-1);
        coins = coins - amount;
        editor.putInt("coins", coins);
        editor.commit(); // commit changes

        tvCoins.setText("coins: " + pref.getInt("coins",-1) );
    }

}

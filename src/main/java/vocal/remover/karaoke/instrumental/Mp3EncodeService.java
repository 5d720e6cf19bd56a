/*
 * Encodes PCM audio held in the GlobalVariables singleton to MP3 with LAME and saves it under a
 * name taken from the intent's "filename" extra, running as a foreground service so a long encode
 * keeps going. onStartCommand checks both inputs, posts a notification on channel "1" and starts
 * an AsyncTask whose worker thread runs encodePcmToMp3. That method writes the file through
 * MediaStore on Android 10 and later, or to an Instrumentals folder on external storage before
 * that. It then stores the saved location back in GlobalVariables, opens InstrumentalSavedActivity
 * and stops the service.
 */
package vocal.remover.karaoke.instrumental;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;

import net.sourceforge.lame.lowlevel.LameEncoder;
import net.sourceforge.lame.mp3.MPEGMode;

import vocal.remover.karaoke.instrumental.activities.InstrumentalSavedActivity;
import vocal.remover.karaoke.instrumental.activities.MainActivity;
import vocal.remover.karaoke.instrumental.utils.GlobalVariables;

public class Mp3EncodeService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Binding yields no interface; the service is driven through start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        GlobalVariables sInstance=GlobalVariables.getInstance();
        // Both guards stop the service and return START_NOT_STICKY, so a request missing its
        // filename or samples is not restarted by the system.
        if (intent.getStringExtra("filename") == null)
        {
            Toast.makeText(this, "Error: Kindly Restart App", Toast.LENGTH_LONG).show();
            Intent intent1 = new Intent(Mp3EncodeService.this, Mp3EncodeService.class);
            stopService(intent1);
            return START_NOT_STICKY;
        }
        String filename=intent.getStringExtra("filename");
        // The audio is not carried in the intent; it is read from the process-wide singleton, so a
        // request finds nothing here unless the samples were set before the service started.
        if (sInstance.getSamples()==null)
        {
            Toast.makeText(this, "Error: Kindly Restart App", Toast.LENGTH_SHORT).show();
            Intent intent1 = new Intent(Mp3EncodeService.this, Mp3EncodeService.class);
            stopService(intent1);
            return START_NOT_STICKY;
        }
        // On Android 8 and later the channel with id "1" must exist before a notification built
        // for it can be shown.
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0, notificationIntent,0);
        Notification notification = new NotificationCompat.Builder(this, "1")
                .setContentTitle("Mp3 Vocal Remover")
                .setContentText("Removing Vocals For "+filename)
                .setSmallIcon(R.drawable.microphone)
                .setContentIntent(pendingIntent)
                .build();
        // Promoting the service with notification id 1 shows the notice while the background task
        // runs.
        startForeground(1, notification);

      // Held in a local so the local task class below can capture it along with filename.
      byte[] pcm=sInstance.getSamples();

        // doInBackground runs the encode off the main thread, while onPostExecute runs back on the
        // main thread, where showing a Toast is allowed.
        class SaveTask extends AsyncTask<Void, Void, Boolean>
        {

            @Override
            protected Boolean doInBackground(Void... voids) {
                return encodePcmToMp3(pcm,filename);
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                super.onPostExecute(saved);
                // On success encodePcmToMp3 has already opened the saved screen and stopped the
                // service, so only the failure path stops it here.
                if (!saved) {
                    Toast.makeText(Mp3EncodeService.this, "Error: Instrumental Not Saved", Toast.LENGTH_LONG).show();
                    stopService(new Intent(Mp3EncodeService.this, Mp3EncodeService.class));
                    return;
                }
                Toast.makeText(Mp3EncodeService.this, "Instrumental Saved Successfully", Toast.LENGTH_LONG).show();
            }
        }
        SaveTask saveTask=new SaveTask();
        saveTask.execute();

        // If the process is killed, the system restarts the service and hands back this same
        // intent, which then passes through the checks above again.
        return START_REDELIVER_INTENT;
    }
    /**
     * Encodes the whole PCM array, holds all the MP3 bytes in memory, writes them out, opens the
     * saved screen and then stops this service. It runs on the AsyncTask worker thread. Answers
     * false, with nothing recorded or opened, when the file cannot be written.
     */
    boolean encodePcmToMp3(byte[] pcm, String filename)
    {

        // The input is described as 44.1 kHz, 16-bit, two-channel, signed little-endian PCM, and
        // the output is set to MONO mode at 256 with quality 1 and VBR off.
        LameEncoder lameEncoder =new LameEncoder(new AudioFormat(44100,16,2,true,false),256, MPEGMode.MONO,1,false);
        ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();

        // One array serves twice: its length caps each PCM chunk, and it receives the MP3 bytes of
        // each pass.
        byte[] mp3buffer = new byte[lameEncoder.getPCMBufferSize()];
        // For PCM shorter than one buffer the first chunk is the whole input; empty PCM gives a
        // chunk of 0.
        int bytesToTransfer = Math.min(mp3buffer.length, pcm.length);
        int bytesWritten;
        int currentPcmposition = 0;
        // Each pass feeds at most one buffer length of PCM and then shrinks the last chunk to the
        // remainder. With a buffer of 4608 and 10000 PCM bytes the chunks are 4608, 4608 and 784.
        // The loop ends once the encoder returns no output bytes; encodeFinish then flushes the
        // frames the encoder still holds.
        while (0 < (bytesWritten = lameEncoder.encodeBuffer(pcm, currentPcmposition, bytesToTransfer, mp3buffer))) {
            currentPcmposition += bytesToTransfer;
            // Once the position reaches pcm.length the next chunk size becomes 0.
            bytesToTransfer = Math.min(mp3buffer.length, pcm.length - currentPcmposition);
            Log.e("logmessage", "current position: " + currentPcmposition);
            byteArrayOutputStream.write(mp3buffer, 0, bytesWritten);

        }
        // encodeFinish fills the same array and returns how many bytes it wrote, so only those are
        // appended.
        byteArrayOutputStream.write(mp3buffer, 0, lameEncoder.encodeFinish(mp3buffer));
        lameEncoder.close();

        // From Android 10 the file goes through MediaStore, where RELATIVE_PATH places it in
        // Music/Instrumentals.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
        {
            ContentResolver contentResolver=getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME,filename+".mp3");
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE,"audio/mp3");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH,"Music/Instrumentals/");
            Uri uri = contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues);
            ParcelFileDescriptor pfd;

            FileOutputStream fileOutputStream = null;
            try {
                pfd = getContentResolver().openFileDescriptor(uri, "w");
                fileOutputStream=new FileOutputStream(pfd.getFileDescriptor());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            try {
                // The whole MP3 is written in one call from the in-memory buffer, and the
                // descriptor is closed afterwards.
                fileOutputStream.write(byteArrayOutputStream.toByteArray());
                pfd.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            // This branch records only the folder path, not the inserted item's URI.
            GlobalVariables.getInstance().setMp3Uri("Music/Instrumentals");
        }
        else {



            // Before Android 10 the file is written straight to a path on external storage,
            // creating the folder if needed.
            File instrumentalsFolder=new File(Environment.getExternalStorageDirectory()+"/Instrumentals/");

            if (!instrumentalsFolder.exists())
            {
                instrumentalsFolder.mkdirs();
            }

            String directory=Environment.getExternalStorageDirectory()+"/Instrumentals/";

            File f = new File(directory+filename+".mp3");
            // When a file of that name already exists, no bytes are written, yet its path is
            // recorded and the method still reports success.
            if (!f.exists())
            {
                try {
                    // A failure here is only logged; opening the stream below also creates the
                    // file, and a failure there returns false.
                    f.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();

                    Log.e("logmessage", "cannot create file");
                }
                try {
                    FileOutputStream fos = new FileOutputStream(directory+filename+".mp3");
                    fos.write(byteArrayOutputStream.toByteArray());
                    fos.close();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Log.e("logmessage", "filenotfound");
                    return false;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    Log.e("logmessage", "ioexception");
                    return false;
                }

                Log.e("logmessage", "finally");
            }

            // The full file path is what the saved screen gets to read on this branch.
            GlobalVariables.getInstance().setMp3Uri(directory+filename+".mp3");

    }

        Intent intent = new Intent(Mp3EncodeService.this, InstrumentalSavedActivity.class);
        // NEW_TASK is required when starting an activity from a service context, and CLEAR_TASK
        // makes the saved screen the root of a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        Intent intent1 = new Intent(Mp3EncodeService.this, Mp3EncodeService.class);
        // Stopping the service also ends its foreground state and removes the notification.
        stopService(intent1);
        return true;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
        {
            // Creating a channel whose id already exists does not make a second channel, so
            // calling this on each start is harmless.
            NotificationChannel notificationChannel = new NotificationChannel("1","Mp3 Vocal Remover Running", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager=getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}

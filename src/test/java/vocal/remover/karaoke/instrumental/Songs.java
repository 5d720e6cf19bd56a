/*
 * Builds MP3 test input, decodes MP3 back into PCM for comparison, and drives the main looper
 * while waiting for the app's background work. makeMp3 synthesizes two sine tones into interleaved
 * 16-bit little-endian PCM and encodes it with LAME. decode reads each frame back with JLayer into
 * the same byte layout. waitFor repeatedly runs pending main-thread work until a condition holds
 * or 30 seconds pass.
 */
package vocal.remover.karaoke.instrumental;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFormat;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import de.sciss.jump3r.lowlevel.LameEncoder;

/** Test input made on the spot, and waiting for the app's background work. */
public class Songs {

    /** A 44.1 kHz stereo MP3 of the given length and bitrate: 440 Hz on the left, 660 Hz on the right. */
    public static File makeMp3(File dir, String name, int seconds, int kbps) throws IOException {
        // Four bytes per stereo frame, two channels of 16 bits each: 33 seconds gives 44100 * 4 *
        // 33 = 5,821,200 bytes.
        byte[] pcm = new byte[44100 * 4 * seconds];
        for (int i = 0; i < pcm.length / 4; i++) {
            // An amplitude of 8000 stays well inside the 16-bit range of ±32767, so the cast never
            // clips.
            short left = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100));
            short right = (short) (8000 * Math.sin(2 * Math.PI * 660 * i / 44100));
            // Low byte first, then the high byte, for each channel: little-endian, left before
            // right.
            pcm[4 * i] = (byte) left;
            pcm[4 * i + 1] = (byte) (left >> 8);
            pcm[4 * i + 2] = (byte) right;
            pcm[4 * i + 3] = (byte) (right >> 8);
        }
        // The -1 values leave sample size, frame size and frame rate unspecified for the
        // compressed format. The bitrate is passed as an encoder property.
        AudioFormat mp3 = new AudioFormat(LameEncoder.MPEG1L3, 44100, -1, 2, -1, -1, false, Map.of(LameEncoder.P_BITRATE, kbps));
        LameEncoder encoder = new LameEncoder(new AudioFormat(44100, 16, 2, true, false), mp3);
        byte[] buffer = new byte[encoder.getPCMBufferSize()];
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The PCM is fed in chunks of the encoder's buffer size, with the last chunk shorter.
            // Only the byte count that encodeBuffer returns is written out.
            for (int offset = 0; offset < pcm.length; offset += buffer.length) {
                out.write(buffer, 0, encoder.encodeBuffer(pcm, offset, Math.min(buffer.length, pcm.length - offset), buffer));
            }
        }
        encoder.close();
        return file;
    }

    /** Every frame of an MP3 decoded by JLayer into 16-bit little-endian PCM. */
    public static byte[] decode(File mp3) throws Exception {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(mp3))) {
            Bitstream bitstream = new Bitstream(in);
            Decoder decoder = new Decoder();
            Header header;
            // readFrame returns null at the end of the stream, which ends the loop.
            while ((header = bitstream.readFrame()) != null) {
                SampleBuffer buffer = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                // The buffer holds interleaved 16-bit samples, each written low byte then high
                // byte to match makeMp3's layout.
                for (int i = 0; i < buffer.getBufferLength(); i++) {
                    pcm.write(buffer.getBuffer()[i] & 0xff);
                    pcm.write((buffer.getBuffer()[i] >> 8) & 0xff);
                }
                // The frame must be closed before the next readFrame can move on.
                bitstream.closeFrame();
            }
        }
        return pcm.toByteArray();
    }

    /** Runs the main looper until the condition holds, for at most 30 seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idling runs callbacks that worker threads have posted to the main thread, which is
            // where results become visible to the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after the condition fails, so a condition already true
            // returns even if the time has passed.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}

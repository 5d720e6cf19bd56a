// Stand-in for the LAME port's LameEncoder, which no registry here serves: it hands each call on to
// de.sciss:jump3r's encoder, a Java LAME that does the real encoding.
package net.sourceforge.lame.lowlevel;

import javax.sound.sampled.AudioFormat;

import net.sourceforge.lame.mp3.MPEGMode;

public class LameEncoder {
    private final de.sciss.jump3r.lowlevel.LameEncoder encoder;

    public LameEncoder(AudioFormat sourceFormat, int bitRate, MPEGMode channelMode, int quality, boolean vbr) {
        encoder = new de.sciss.jump3r.lowlevel.LameEncoder(sourceFormat, bitRate, channelMode.getJump3rMode(), quality, vbr);
    }

    public int getPCMBufferSize() {
        return encoder.getPCMBufferSize();
    }

    public int encodeBuffer(byte[] pcm, int offset, int length, byte[] mp3) {
        return encoder.encodeBuffer(pcm, offset, length, mp3);
    }

    public int encodeFinish(byte[] mp3) {
        return encoder.encodeFinish(mp3);
    }

    public void close() {
        encoder.close();
    }
}

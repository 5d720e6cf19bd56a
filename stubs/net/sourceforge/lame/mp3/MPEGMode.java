// Stand-in for the LAME port's MPEGMode, which no registry here serves: the channel modes the app
// and its tests ask for, each with jump3r's number for it.
package net.sourceforge.lame.mp3;

import de.sciss.jump3r.lowlevel.LameEncoder;

public enum MPEGMode {
    STEREO(LameEncoder.CHANNEL_MODE_STEREO),
    MONO(LameEncoder.CHANNEL_MODE_MONO);

    final int jump3rMode;

    MPEGMode(int jump3rMode) {
        this.jump3rMode = jump3rMode;
    }

    public int getJump3rMode() {
        return jump3rMode;
    }
}

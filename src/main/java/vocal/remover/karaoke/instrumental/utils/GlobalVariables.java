package vocal.remover.karaoke.instrumental.utils;

/**
 * Hands data between screens and Mp3EncodeService: the extracted samples, too large for an
 * intent, and where the last instrumental was saved.
 */
public class GlobalVariables {
    private static GlobalVariables sInstance;
    private byte[] samples;
    private String mp3Uri;

    public static synchronized GlobalVariables getInstance() {
        if (sInstance == null) {
            sInstance = new GlobalVariables();
        }
        return sInstance;
    }

    public byte[] getSamples() {
        return samples;
    }

    public void setSamples(byte[] samples) {
        this.samples = samples;
    }

    public String getMp3Uri() {
        return mp3Uri;
    }

    public void setMp3Uri(String mp3Uri) {
        this.mp3Uri = mp3Uri;
    }
}

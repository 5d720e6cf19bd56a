package vocal.remover.karaoke.instrumental.spleeter;

/**
 * The separation server's answer to uploadMp3: the name it stored the song under.
 */
public class UploadAudioResponse {
    private boolean error;
    private String file_name;
    private String file_path;

    public boolean isError() {
        return error;
    }

    public String getFile_name() {
        return file_name;
    }

    public String getFile_path() {
        return file_path;
    }
}

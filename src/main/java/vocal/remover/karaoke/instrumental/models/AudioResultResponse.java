package vocal.remover.karaoke.instrumental.models;

/**
 * The separation server's answer to processMp3: where the two tracks it made can be fetched.
 */
public class AudioResultResponse {
    private String file_path;
    private String instrumental_path;
    private String vocal_path;
    private String message;

    public String getFile_path() {
        return file_path;
    }

    public String getInstrumental_path() {
        return instrumental_path;
    }

    public String getVocal_path() {
        return vocal_path;
    }

    public String getMessage() {
        return message;
    }
}

/*
 * Holds one song row from the media store, filled once by the constructor with the title, artist,
 * album and path in that order, and read back through getters.
 */
package vocal.remover.karaoke.instrumental.models;

public class AudioModel {
    String aName;
    String aArtist;
    String aAlbum;
    String aPath;

    public AudioModel(String aName, String aArtist, String aAlbum, String aPath) {
        this.aName = aName;
        this.aArtist = aArtist;
        this.aAlbum = aAlbum;
        this.aPath = aPath;
    }

    public String getaName() {
        return aName;
    }

    public String getaArtist() {
        return aArtist;
    }

    public String getaAlbum() {
        return aAlbum;
    }

    public String getaPath() {
        return aPath;
    }
}

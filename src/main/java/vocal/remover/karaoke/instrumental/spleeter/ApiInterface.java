/*
 * Declares two Retrofit calls to the separation server. One is a multipart POST to "upload"
 * carrying the file and a description part. The other is a form POST to "process" naming a stored
 * file.
 */
package vocal.remover.karaoke.instrumental.spleeter;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

import vocal.remover.karaoke.instrumental.models.AudioResultResponse;

public interface ApiInterface {
    @Multipart
    @POST("upload")
    Call<UploadAudioResponse> uploadMp3(@Part MultipartBody.Part file, @Part("description") RequestBody description);

    @FormUrlEncoded
    @POST("process")
    Call<AudioResultResponse> processMp3(@Field("fileName") String fileName);
}

package vocal.remover.karaoke.instrumental.spleeter;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    // The separation server; stubs/separationserver/SeparationServer stands in for it on this machine.
    public static final String BASE_URL = "http://localhost:8585/";
    private static Retrofit retrofit;

    public static Retrofit getClient() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    // callbacks touch views: run them on the main thread on any VM, not only on Dalvik
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
        }
        return retrofit;
    }
}

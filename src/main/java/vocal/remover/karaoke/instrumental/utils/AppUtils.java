/*
 * Static helpers shared by the screens: one logs a "select_content" analytics event with an item
 * id and name, and the other two show and hide a blocking spinner dialog.
 */
package vocal.remover.karaoke.instrumental.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AppUtils {
    /**
     * Only the most recently created dialog is held here; each initProgressDialog call replaces
     * it, so dismissProgressDialog closes only that one.
     */
    private static ProgressDialog progressDialog;

    public static void FirebaseLogging(Context context, String id, String name) {
        Bundle bundle = new Bundle();
        bundle.putString("item_id", id);
        bundle.putString("item_name", name);
        FirebaseAnalytics.getInstance(context).logEvent("select_content", bundle);
    }

    public static void initProgressDialog(Context context, String message) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setTitle("Please Wait..");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        progressDialog.setCancelable(false);
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}

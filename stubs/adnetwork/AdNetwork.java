// Stand-in for the native ad network: it has no ads, so every request is answered "no fill".
package adnetwork;

import android.os.Handler;
import android.os.Looper;

public class AdNetwork {
    public interface Callback {
        void onError(String message);
    }

    public static void requestNativeAds(String placementId, int count, final Callback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError("No fill");
            }
        });
    }
}

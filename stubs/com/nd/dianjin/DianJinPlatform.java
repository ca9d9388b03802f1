/*
 * Stand-in for the DianJin points and offer-wall service, an ad and billing service that is not
 * rebuilt here. It answers unpaid: the points balance starts at 0, and only a test's own call to
 * setBalance adds to it. Answers are posted to the main thread, as a network answer would arrive.
 */
package com.nd.dianjin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nd.dianjin.webservice.WebServiceListener;

public class DianJinPlatform {

    public enum Oriention { SENSOR }

    public enum TitleStyle { GREEN }

    private static float balance = 0;

    public static void initialize(Context context, int appId, String appKey) {
    }

    /** For tests only: the points the user holds. */
    public static void setBalance(float points) {
        balance = points;
    }

    public static void getBalance(Context context, final WebServiceListener<Float> listener) {
        answer(() -> listener.onResponse(0, balance));
    }

    /** Takes amount when the balance covers it (code 0), else answers 1; t is the balance left. */
    public static void consume(Context context, final float amount, final WebServiceListener<Integer> listener) {
        answer(() -> {
            int code = balance >= amount ? 0 : 1;
            if (code == 0) {
                balance -= amount;
            }
            listener.onResponse(code, (int) balance);
        });
    }

    public static void showOfferWall(Context context, Oriention oriention, TitleStyle titleStyle) {
        Log.i("DianJinPlatform", "offer wall asked for: " + oriention + ", " + titleStyle);
    }

    public static void destroy() {
    }

    private static void answer(Runnable response) {
        new Handler(Looper.getMainLooper()).post(response);
    }
}

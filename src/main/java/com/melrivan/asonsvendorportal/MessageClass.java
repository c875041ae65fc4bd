package com.melrivan.asonsvendorportal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

class MessageClass {

    // Shows a short toast on the main thread, whichever thread (e.g. a location callback) asks for it
    static void postToastMessage(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}

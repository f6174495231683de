/*
 * Handles the notification's stop action: ends the published sharing session, if any, then stops
 * the service either way.
 */
package ru.vellalor.krug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ScreenStopReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (ScreenCaptureService.capture != null) ScreenCaptureService.capture.stop();
        context.stopService(new Intent(context, ScreenCaptureService.class));
    }
}

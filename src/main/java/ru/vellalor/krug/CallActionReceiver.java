/*
 * Handles a decline action for an incoming call. It acts only when callId is valid and owner
 * matches the account stored for push. It then dismisses the notification and declines
 * asynchronously, keeping the broadcast alive via goAsync until finish runs.
 */
package ru.vellalor.krug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class CallActionReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String call = CallNotifications.id(intent.getStringExtra("callId"));
    String owner = intent.getStringExtra("owner");
    if (call.isEmpty()
        || owner == null
        || !owner.equals(context.getSharedPreferences("push", Context.MODE_PRIVATE).getString("owner", ""))) return;
    CallNotifications.dismiss(context, call);
    PendingResult pending = goAsync();
    CallNotifications.declineAsync(context, call, owner, pending::finish);
  }
}

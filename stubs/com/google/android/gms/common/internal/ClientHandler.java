// Stand-in for the Play-services client handler that BaseGmsClient.java names in its own package
// (a stand-in because the project keeps its own copy of the client base in this package): acts on
// the messages the client sends to it. Every message's arg1 is the client's counter value when it
// was sent.
package com.google.android.gms.common.internal;

import android.app.PendingIntent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;

import unnamed.ClientListener;

public final class ClientHandler extends Handler {
   private final BaseGmsClient client;

   public ClientHandler(BaseGmsClient client, Looper looper) {
      super(looper);
      this.client = client;
   }

   @Override
   public void handleMessage(@NonNull Message msg) {
      // A message sent before the last disconnect carries an old counter value: it is dropped,
      // and a callback it carries is released undelivered.
      if (client.mDisconnectCount.get() != msg.arg1) {
         release(msg);
         return;
      }
      int what = msg.what;
      // Connection results (1, 4, 5, 7) count only while the client is connecting.
      if ((what == 1 || what == 4 || what == 5 || what == 7) && !client.isConnecting()) {
         release(msg);
         return;
      }
      switch (what) {
         case 1:
         case 7:
            ((ClientListener) msg.obj).deliver();
            return;
         case 3:
            // The API was not available: arg2 is the status, obj the resolution.
            fail(new ConnectionResult(msg.arg2, msg.obj instanceof PendingIntent ? (PendingIntent) msg.obj : null));
            return;
         case 4: {
            // The bind failed (arg2 the cause); when the service is available in this process the
            // client binds to it in state 3, else the failure is reported.
            BaseGmsClient.setBindFailureResult(client, new ConnectionResult(msg.arg2));
            if (BaseGmsClient.canConnectLocally(client)) {
               client.moveToState(3, null);
               return;
            }
            ConnectionResult result = BaseGmsClient.getBindFailureResult(client);
            fail(result != null ? result : new ConnectionResult(8));
            return;
         }
         case 5: {
            // The bind in state 3 failed too.
            ConnectionResult result = BaseGmsClient.getBindFailureResult(client);
            fail(result != null ? result : new ConnectionResult(8));
            return;
         }
         case 6: {
            // The connection was lost (arg2 the cause): state 5, the callbacks are told it is
            // suspended, then state 1 unless something changed the state meanwhile.
            client.moveToState(5, null);
            BaseGmsClient.BaseConnectionCallbacks callbacks = BaseGmsClient.getConnectionCallbacks(client);
            if (callbacks != null) {
               callbacks.onConnectionSuspended(msg.arg2);
            }
            client.onConnectionSuspended(msg.arg2);
            BaseGmsClient.compareAndMoveToState(client, 5, 1, null);
            return;
         }
         default:
            release(msg);
      }
   }

   private void fail(ConnectionResult result) {
      client.mConnectionProgressReportCallbacks.onReportServiceBinding(result);
      client.onConnectionFailed(result);
   }

   private static void release(Message msg) {
      if (msg.obj instanceof ClientListener) {
         ((ClientListener) msg.obj).release();
      }
   }
}

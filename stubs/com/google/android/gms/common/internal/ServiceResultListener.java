// Stand-in for the Play-services result callback that BaseGmsClient.java names in its own package
// (a stand-in because the project keeps its own copy of the client base in this package): carries
// the broker's answer (message 1) to the client's handler.
package com.google.android.gms.common.internal;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;

import unnamed.ClientListener;

public final class ServiceResultListener extends ClientListener {
   private final BaseGmsClient client;
   private final int statusCode;
   @Nullable
   private final IBinder binder;
   @Nullable
   private final Bundle data;

   public ServiceResultListener(BaseGmsClient client, int statusCode, @Nullable IBinder binder, @Nullable Bundle data) {
      super(client);
      this.client = client;
      this.statusCode = statusCode;
      this.binder = binder;
      this.data = data;
   }

   /**
    * Status 0 with a binder of the client's service moves a connecting client (state 2 or 3) to
    * state 4 and tells the connected callbacks; anything else puts the client back to state 1 and
    * reports the failure (status 8 when the status was 0).
    */
   @Override
   protected void onDeliver() {
      if (statusCode == 0 && connect()) {
         return;
      }
      BaseGmsClient.moveClientToState(client, 1, null);
      PendingIntent resolution = data == null ? null : data.getParcelable("pendingIntent");
      ConnectionResult result = new ConnectionResult(statusCode == 0 ? 8 : statusCode, resolution);
      BaseGmsClient.BaseOnConnectionFailedListener listener = BaseGmsClient.getConnectionFailedListener(client);
      if (listener != null) {
         listener.onConnectionFailed(result);
      }
      client.onConnectionFailed(result);
   }

   private boolean connect() {
      try {
         if (binder == null || !client.getServiceDescriptor().equals(binder.getInterfaceDescriptor())) {
            return false;
         }
      } catch (RemoteException e) {
         return false;
      }
      IInterface service = client.createServiceInterface(binder);
      if (service == null || !(BaseGmsClient.compareAndMoveToState(client, 2, 4, service) || BaseGmsClient.compareAndMoveToState(client, 3, 4, service))) {
         return false;
      }
      BaseGmsClient.setBindFailureResult(client, null);
      BaseGmsClient.BaseConnectionCallbacks callbacks = BaseGmsClient.getConnectionCallbacks(client);
      if (callbacks != null) {
         callbacks.onConnected(client.getConnectionHint());
      }
      return true;
   }
}

// Stand-in for the Play-services binding callback that BaseGmsClient.java names in its own package
// (a stand-in because the project keeps its own copy of the client base in this package): carries
// the outcome of binding the service (message 7) to the client's handler.
package com.google.android.gms.common.internal;

import android.app.PendingIntent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;

import unnamed.ClientListener;

public final class BindingResultListener extends ClientListener {
   private final BaseGmsClient client;
   private final int errorCode;
   @Nullable
   private final Bundle data;

   public BindingResultListener(BaseGmsClient client, int errorCode, @Nullable Bundle data) {
      super(client);
      this.client = client;
      this.errorCode = errorCode;
      this.data = data;
   }

   /**
    * Code 0: the binding is reported as a success to the progress callbacks (which then request
    * the service). Otherwise, when the service is available in this process, the failed bind goes
    * on as cause 16 (local fallback); else the client goes back to state 1 and the failure is
    * reported.
    */
   @Override
   protected void onDeliver() {
      if (errorCode == 0) {
         client.mConnectionProgressReportCallbacks.onReportServiceBinding(new ConnectionResult(0));
         return;
      }
      if (BaseGmsClient.canConnectLocally(client)) {
         BaseGmsClient.reportBindFailure(client, 16);
         return;
      }
      BaseGmsClient.moveClientToState(client, 1, null);
      PendingIntent resolution = data == null ? null : data.getParcelable("pendingIntent");
      ConnectionResult result = new ConnectionResult(errorCode, resolution);
      client.mConnectionProgressReportCallbacks.onReportServiceBinding(result);
      client.onConnectionFailed(result);
   }
}

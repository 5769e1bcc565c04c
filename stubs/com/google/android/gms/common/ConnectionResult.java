// Stand-in for Play services' com.google.android.gms.common.ConnectionResult (a stand-in because
// the project keeps its own copy of the Play-services client base,
// gms/common/internal/BaseGmsClient.java, so the library is not added): the outcome of connecting a
// client, with the members the project's client base calls.
package com.google.android.gms.common;

import android.app.PendingIntent;

import androidx.annotation.Nullable;

public final class ConnectionResult {
   private final int statusCode;
   @Nullable
   private final PendingIntent resolution;

   public ConnectionResult(int statusCode) {
      this(statusCode, null);
   }

   public ConnectionResult(int statusCode, @Nullable PendingIntent resolution) {
      this.statusCode = statusCode;
      this.resolution = resolution;
   }

   /** Status 0 is success. */
   public boolean isSuccess() {
      return statusCode == 0;
   }

   public int getErrorCode() {
      return statusCode;
   }
}

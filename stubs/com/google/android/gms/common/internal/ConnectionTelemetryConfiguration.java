// Stand-in for Play services' ConnectionTelemetryConfiguration (a stand-in because the project keeps
// its own copy of the client base in this package): the telemetry settings a service reports for a
// connection, holding the root configuration.
package com.google.android.gms.common.internal;

import androidx.annotation.Nullable;

public final class ConnectionTelemetryConfiguration {
   @Nullable
   private final Object rootConfiguration;

   public ConnectionTelemetryConfiguration(@Nullable Object rootConfiguration) {
      this.rootConfiguration = rootConfiguration;
   }

   /** The root configuration, passed on to the telemetry configuration manager. */
   @Nullable
   public Object getRootConfiguration() {
      return rootConfiguration;
   }
}

// Stand-in for the Play-services connection info that BaseGmsClient.java names in its own package
// (a stand-in because the project keeps its own copy of the client base in this package): what a
// service reports about a connection.
package com.google.android.gms.common.internal;

import androidx.annotation.Nullable;

import com.google.android.gms.common.Feature;

public final class ConnectionInfo {
   /** The connection's telemetry configuration. */
   @Nullable
   public ConnectionTelemetryConfiguration telemetryConfiguration;
   /** The features the service offers. */
   @Nullable
   public Feature[] availableFeatures;
}

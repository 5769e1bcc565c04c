// Stand-in for Play services' GetServiceRequest (a stand-in because the project keeps its own copy
// of the client base in this package): the request a client sends to the service broker, with the
// fields BaseGmsClient.java sets.
package com.google.android.gms.common.internal;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Scope;

public final class GetServiceRequest {
   /** Default scopes: none. */
   public static final Scope[] DEFAULT_SCOPES = new Scope[0];
   /** Default features: none. */
   public static final Feature[] DEFAULT_FEATURES = new Feature[0];

   public final int version;
   public final int clientId;
   public final int clientVersion;
   /** The calling package. */
   @Nullable
   public String callingPackage;
   /** The account accessor's binder. */
   @Nullable
   public IBinder accountAccessor;
   public Scope[] scopes;
   /** Extras for the service. */
   public Bundle extras;
   @Nullable
   public Account account;
   /** The features the client knows. */
   public Feature[] knownFeatures;
   /** The features the client's API needs. */
   public Feature[] apiFeatures;
   public final boolean connectionInfoRequested;
   public final int requestOption;
   /** Set when the client uses telemetry. */
   public boolean usesTelemetry;
   @Nullable
   public final String attributionTag;

   public GetServiceRequest(int version, int clientId, int clientVersion, @Nullable String callingPackage, @Nullable IBinder accountAccessor,
         Scope[] scopes, Bundle extras, @Nullable Account account, Feature[] knownFeatures, Feature[] apiFeatures,
         boolean connectionInfoRequested, int requestOption, boolean usesTelemetry, @Nullable String attributionTag) {
      this.version = version;
      this.clientId = clientId;
      this.clientVersion = clientVersion;
      this.callingPackage = callingPackage;
      this.accountAccessor = accountAccessor;
      this.scopes = scopes;
      this.extras = extras;
      this.account = account;
      this.knownFeatures = knownFeatures;
      this.apiFeatures = apiFeatures;
      this.connectionInfoRequested = connectionInfoRequested;
      this.requestOption = requestOption;
      this.usesTelemetry = usesTelemetry;
      this.attributionTag = attributionTag;
   }
}

// Stand-in for Play services' GetServiceRequest (not served on Maven Central): the request a
// client sends to the service broker, with the fields BaseGmsClient.java sets.
package com.google.android.gms.common.internal;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Scope;

public final class GetServiceRequest {
   /** Default scopes: none. */
   public static final Scope[] OcC00c = new Scope[0];
   /** Default features: none. */
   public static final Feature[] Ccoc = new Feature[0];

   public final int version;
   public final int clientId;
   public final int clientVersion;
   /** The calling package. */
   @Nullable
   public String oco00O;
   /** The account accessor's binder. */
   @Nullable
   public IBinder o0oCCOoCC0;
   public Scope[] cCoo0O0O0;
   /** Extras for the service. */
   public Bundle oCCO00oO;
   @Nullable
   public Account CCCCO;
   /** The features the client knows. */
   public Feature[] Cco0oOo;
   /** The features the client's API needs. */
   public Feature[] CcO00C;
   public final boolean connectionInfoRequested;
   public final int requestOption;
   /** Set when the client uses telemetry. */
   public boolean oCocc0;
   @Nullable
   public final String attributionTag;

   public GetServiceRequest(int version, int clientId, int clientVersion, @Nullable String callingPackage, @Nullable IBinder accountAccessor,
         Scope[] scopes, Bundle extras, @Nullable Account account, Feature[] knownFeatures, Feature[] apiFeatures,
         boolean connectionInfoRequested, int requestOption, boolean usesTelemetry, @Nullable String attributionTag) {
      this.version = version;
      this.clientId = clientId;
      this.clientVersion = clientVersion;
      this.oco00O = callingPackage;
      this.o0oCCOoCC0 = accountAccessor;
      this.cCoo0O0O0 = scopes;
      this.oCCO00oO = extras;
      this.CCCCO = account;
      this.Cco0oOo = knownFeatures;
      this.CcO00C = apiFeatures;
      this.connectionInfoRequested = connectionInfoRequested;
      this.requestOption = requestOption;
      this.oCocc0 = usesTelemetry;
      this.attributionTag = attributionTag;
   }
}

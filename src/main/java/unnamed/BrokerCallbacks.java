package unnamed;

import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.Preconditions;

/**
 * Takes a broker's answer to one service request and passes it to the client as message 1,
 * tagged with the client's counter value when the request was made.
 */
public final class BrokerCallbacks {
   @Nullable
   private BaseGmsClient client;
   private final int generation;

   public BrokerCallbacks(BaseGmsClient client, int generation) {
      this.client = client;
      this.generation = generation;
   }

   /** One answer per request. */
   public void onPostInitComplete(int statusCode, @Nullable IBinder binder, @Nullable Bundle data) {
      Preconditions.checkNotNull(client, "onPostInitComplete can be called only once per call to getService");
      client.onPostInitHandler(statusCode, binder, data, generation);
      client = null;
   }
}

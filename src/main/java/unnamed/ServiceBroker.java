package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.GetServiceRequest;

/**
 * The bound service that hands out a client's service: it answers a request through the
 * callbacks given with it.
 */
public interface ServiceBroker extends IInterface {
   String DESCRIPTOR = "unnamed.ServiceBroker";

   void getService(BrokerCallbacks callbacks, GetServiceRequest request) throws RemoteException;

   /**
    * The broker behind a binder: a broker in this process attaches itself to its binder under
    * {@link #DESCRIPTOR}; null for any other binder.
    */
   @Nullable
   static ServiceBroker asInterface(IBinder binder) {
      IInterface local = binder.queryLocalInterface(DESCRIPTOR);
      return local instanceof ServiceBroker ? (ServiceBroker) local : null;
   }
}

// Stand-in for the Play-services service connection that BaseGmsClient.java names in its own
// package (a stand-in because the project keeps its own copy of the client base in this package):
// the connection a client binds with, tagged with the client's counter value at bind time.
package com.google.android.gms.common.internal;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import unnamed.ServiceBroker;

public final class ClientServiceConnection implements ServiceConnection {
   private final BaseGmsClient client;
   private final int generation;

   public ClientServiceConnection(BaseGmsClient client, int generation) {
      this.client = client;
      this.generation = generation;
   }

   /**
    * The bound service is the client's broker; its binding is reported as message 7 with code 0.
    * A binder that gives no broker counts as a failed bind (cause 16).
    */
   @Override
   public void onServiceConnected(ComponentName name, IBinder binder) {
      ServiceBroker broker = binder == null ? null : ServiceBroker.asInterface(binder);
      if (broker == null) {
         BaseGmsClient.reportBindFailure(client, 16);
         return;
      }
      synchronized (BaseGmsClient.getServiceBrokerLock(client)) {
         BaseGmsClient.setServiceBroker(client, broker);
      }
      client.postBindingResult(0, null, generation);
   }

   /** The broker is dropped and the loss goes out as message 6 with cause 1. */
   @Override
   public void onServiceDisconnected(ComponentName name) {
      synchronized (BaseGmsClient.getServiceBrokerLock(client)) {
         BaseGmsClient.setServiceBroker(client, null);
      }
      Handler handler = client.mHandler;
      handler.sendMessage(handler.obtainMessage(6, generation, 1));
   }
}

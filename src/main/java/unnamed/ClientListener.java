package unnamed;

import com.google.android.gms.common.internal.BaseGmsClient;

import java.util.List;

/**
 * A result on its way to a client through the client's handler. It is listed with the client
 * while pending; a disconnect detaches it, and a detached one is never delivered.
 */
public abstract class ClientListener {
   private final List<ClientListener> pending;
   private boolean detached;

   @SuppressWarnings("unchecked")
   protected ClientListener(BaseGmsClient client) {
      pending = BaseGmsClient.getClientListeners(client);
      synchronized (pending) {
         pending.add(this);
      }
   }

   /** Hands the result to the client. */
   protected abstract void onDeliver();

   /** Delivers the result unless detached, then leaves the client's list. */
   public final void deliver() {
      boolean live;
      synchronized (this) {
         live = !detached;
      }
      if (live) {
         onDeliver();
      }
      unregister();
   }

   public void detach() {
      synchronized (this) {
         detached = true;
      }
   }

   /** Drops the result undelivered. */
   public final void release() {
      detach();
      unregister();
   }

   private void unregister() {
      synchronized (pending) {
         pending.remove(this);
      }
   }
}

package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.google.android.gms.common.internal.ClientServiceConnection;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Binds clients' service connections in the application's context. A service is bound by its
 * action and package (a dynamic-lookup endpoint is bound the same way). Calls for a connection
 * are passed on only while it is bound.
 */
public final class ConnectionSupervisor {
   private static ConnectionSupervisor instance;

   private final Context context;
   private final Map<ClientServiceConnection, ServiceConnection> bound = new HashMap<>();

   private ConnectionSupervisor(Context context) {
      this.context = context;
   }

   public static synchronized ConnectionSupervisor getInstance(Context context) {
      if (instance == null) {
         instance = new ConnectionSupervisor(context.getApplicationContext());
      }
      return instance;
   }

   public static int getDefaultBindFlags() {
      return Context.BIND_AUTO_CREATE;
   }

   /** True when the bind was accepted; the connection is called back on the executor if one is given. */
   public boolean bindService(BindingConfig config, ClientServiceConnection connection, String clientName, Executor executor) {
      Intent intent = new Intent(config.getAction()).setPackage(config.getPackageName());
      ServiceConnection relay = new ServiceConnection() {
         @Override
         public void onServiceConnected(ComponentName name, IBinder binder) {
            if (isBound(connection, this)) {
               connection.onServiceConnected(name, binder);
            }
         }

         @Override
         public void onServiceDisconnected(ComponentName name) {
            if (isBound(connection, this)) {
               connection.onServiceDisconnected(name);
            }
         }
      };
      synchronized (bound) {
         bound.put(connection, relay);
      }
      try {
         if (executor != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return context.bindService(intent, config.getBindFlags(), executor, relay);
         }
         return context.bindService(intent, relay, config.getBindFlags());
      } catch (SecurityException e) {
         return false;
      }
   }

   public void unbindService(String action, String packageName, int bindFlags, ClientServiceConnection connection, String clientName, boolean dynamicLookup) {
      ServiceConnection relay;
      synchronized (bound) {
         relay = bound.remove(connection);
      }
      if (relay == null) {
         return;
      }
      try {
         context.unbindService(relay);
      } catch (IllegalArgumentException e) {
         // The connection was not bound (the bind had been refused).
      }
   }

   private boolean isBound(ClientServiceConnection connection, ServiceConnection relay) {
      synchronized (bound) {
         return bound.get(connection) == relay;
      }
   }
}

/*
 * Keeps one client's connection to a bound remote service as a small integer state machine guarded
 * by mLock. connect or checkAvailabilityAndConnect enters state 2, where moveToState binds a new
 * ClientServiceConnection through the ConnectionSupervisor, and reaching state 4 stores the
 * IInterface that getService later returns. Progress and results are posted as messages on
 * mHandler, each tagged with the current mDisconnectCount, which disconnect and rebinding
 * increment. Once a broker is set, getRemoteService builds a GetServiceRequest from the
 * overridable hooks (scopes, account, features, telemetry) and sends it. Static helpers read and
 * write fields for code that holds a client reference.
 */
package com.google.android.gms.common.internal;

import android.accounts.Account;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.concurrent.GuardedBy;

import unnamed.ApiAvailability;
import unnamed.BindingConfig;
import unnamed.BrokerCallbacks;
import unnamed.ClientListener;
import unnamed.ConnectionSupervisor;
import unnamed.ServiceBroker;
import unnamed.ServiceEndpoint;
import unnamed.TelemetryConfigManager;

/**
 * T is the interface type built by createServiceInterface and returned by getService; the class is
 * abstract because getStartServiceAction, getServiceDescriptor and createServiceInterface have no
 * body.
 */
public abstract class BaseGmsClient<T extends IInterface> {
   /**
    * One shared zero-length array serves as request.knownFeatures and the default getApiFeatures
    * result; an empty array has no elements to modify.
    */
   public static final Feature[] EMPTY_FEATURES = new Feature[0];
   /**
    * Non-null exactly while mConnectState is 4, because moveToState checks that pairing before
    * writing either field.
    */
   @Nullable
   @GuardedBy("mLock")
   public IInterface mService;
   @Nullable
   public volatile String mAttributionTag;
   /**
    * Holds the callbacks from the latest connect or triggerNotAvailable call; both reject null.
    */
   @NonNull
   public ConnectionProgressReportCallbacks mConnectionProgressReportCallbacks;
   /**
    * Written through setServiceBroker and cleared by disconnect; getRemoteService sends a request
    * only while this is non-null.
    */
   @Nullable
   @GuardedBy("mServiceBrokerLock")
   public ServiceBroker mServiceBroker;
   /**
    * A fresh connection is created on every entry to state 2 or 3 and is set to null when state 1
    * unbinds it.
    */
   @Nullable
   @GuardedBy("mLock")
   public ClientServiceConnection mConnection;
   /**
    * Describes the last bound target and is not cleared by state 1, which is why
    * getEndpointPackageName also checks isConnected.
    */
   public ServiceEndpoint mEndpoint;
   /**
    * Set only by disconnect(String); a plain disconnect() keeps the previous message.
    */
   @Nullable
   public volatile String mLastDisconnectMessage = null;
   /**
    * Guards the connection state mConnectState, the service mService and the connection mConnection.
    */
   public final Object mLock = new Object();
   /**
    * Guards the broker mServiceBroker.
    */
   public final Object mServiceBrokerLock = new Object();
   /**
    * Guarded by its own monitor in disconnect, where each entry is cast to ClientListener,
    * detached and removed.
    */
   public final ArrayList mClientListeners = new ArrayList<>();
   /**
    * Starts at 1, the state in which moveToState unbinds and holds no connection.
    */
   @GuardedBy("mLock")
   public int mConnectState = 1;
   /**
    * Read and written only through the static getBindFailureResult and setBindFailureResult
    * helpers.
    */
   @Nullable
   public ConnectionResult mBindFailureResult = null;
   /**
    * Set by reportBindFailure when the bind fails in state 3; while it is true, canConnectLocally
    * returns false.
    */
   public boolean mReconnectPending = false;
   @Nullable
   public volatile ConnectionInfo mConnectionInfo = null;
   /**
    * Generation counter: each ClientServiceConnection, BrokerCallbacks and posted message captures
    * its value at creation.
    */
   @NonNull
   public AtomicInteger mDisconnectCount = new AtomicInteger(0);
   public final Context mContext;
   public final ConnectionSupervisor mSupervisor;
   public final ApiAvailability mApiAvailability;
   public final Handler mHandler;
   /**
    * Copied into every GetServiceRequest that getRemoteService builds.
    */
   public final int mClientId;
   @Nullable
   public final BaseConnectionCallbacks mConnectionCallbacks;
   @Nullable
   public final BaseOnConnectionFailedListener mConnectionFailedListener;
   /**
    * When null, getClientName falls back to the context's class name.
    */
   @Nullable
   public final String mClientClassName;

   /**
    * Fetches the shared supervisor and availability instances; unlike the nullable annotations
    * suggest, both callbacks must be non-null here because checkNotNull rejects null.
    */
   public BaseGmsClient(@NonNull Context context, @NonNull Looper looper, int clientId, @Nullable BaseConnectionCallbacks connectedCallbacks, @Nullable BaseOnConnectionFailedListener connectionFailedListener, @Nullable String clientClassName) {
      this(context, looper, ConnectionSupervisor.getInstance(context), ApiAvailability.getInstance(), clientId, Preconditions.checkNotNull(connectedCallbacks), Preconditions.checkNotNull(connectionFailedListener), clientClassName);
   }

   /**
    * Returns true when the client is not reconnecting and the service class named by
    * {@link #getServiceDescriptor()} can be loaded in this process.
    */
   public static boolean canConnectLocally(BaseGmsClient client) {
      boolean available = false;
      // A set reconnect flag, an empty class name or an empty action from getLocalStartServiceAction() all yield
      // false without loading any class.
      if (!client.mReconnectPending && !TextUtils.isEmpty(client.getServiceDescriptor()) && !TextUtils.isEmpty(client.getLocalStartServiceAction())) {
         try {
            // Class.forName with only a name also initializes the class, so its static
            // initializers run on success.
            Class.forName(client.getServiceDescriptor());
            available = true;
         } catch (ClassNotFoundException e) {
            // The class is missing, so the service is not available locally.
         }
      }
      return available;
   }

   /**
    * Applies the state change only when the client is still in the expected state.
    */
   public static boolean compareAndMoveToState(BaseGmsClient client, int expectedState, int newState, IInterface service) {
      // The comparison and the move hold mLock together (moveToState re-enters the same monitor),
      // so no thread can change the state in between; for example, expected 2 while the current
      // state is 4 returns false and nothing is rebound.
      synchronized (client.mLock) {
         boolean changed;
         if (client.mConnectState != expectedState) {
            changed = false;
         } else {
            client.moveToState(newState, service);
            changed = true;
         }
         return changed;
      }
   }

   public static void setConnectionInfo(BaseGmsClient client, ConnectionInfo connectionInfo) {
      // Stored before telemetry is forwarded, so getAvailableFeatures and
      // getTelemetryConfiguration already see the new info; connectionInfo must be non-null
      // whenever usesClientTelemetry is true.
      client.mConnectionInfo = connectionInfo;
      // Telemetry is forwarded only when usesClientTelemetry() is true; a missing configuration is forwarded
      // as null.
      if (client.usesClientTelemetry()) {
         ConnectionTelemetryConfiguration config = connectionInfo.telemetryConfiguration;
         TelemetryConfigManager.getInstance().setConfiguration(config == null ? null : config.getRootConfiguration());
      }
   }

   public static void reportBindFailure(BaseGmsClient client, int cause) {
      int state;
      synchronized (client.mLock) {
         // Only the read of the state takes the lock; the message is posted after the lock is
         // released.
         state = client.mConnectState;
      }
      int what;
      // A failure in state 3 marks a reconnect as pending and posts message 5; any other state
      // posts message 4; both carry the current generation and 16.
      if (state == 3) {
         client.mReconnectPending = true;
         what = 5;
      } else {
         what = 4;
      }
      Handler handler = client.mHandler;
      handler.sendMessage(handler.obtainMessage(what, client.mDisconnectCount.get(), 16));
   }

   @NonNull
   public Bundle getGetServiceRequestExtraArgs() {
      return new Bundle();
   }

   public void connect(@NonNull ConnectionProgressReportCallbacks callbacks) {
      // Only records the callbacks and enters state 2, which starts binding; availability is not
      // checked here, unlike in checkAvailabilityAndConnect.
      Preconditions.checkNotNull(callbacks, "Connection progress callbacks cannot be null.");
      mConnectionProgressReportCallbacks = callbacks;
      moveToState(2, null);
   }

   public boolean getUseDynamicLookup() {
      // True only when the version from getMinApkVersion() is at least 211700000; the result is passed as
      // the last endpoint argument when binding.
      return getMinApkVersion() >= 211700000;
   }

   public void disconnect(@NonNull String reason) {
      // Recorded before disconnecting, so getLastDisconnectMessage already returns it while
      // disconnect runs.
      mLastDisconnectMessage = reason;
      disconnect();
   }

   /**
    * Connects if the API is available, otherwise reports the failure.
    */
   public void checkAvailabilityAndConnect() {
      int status = mApiAvailability.checkAvailability(mContext, getMinApkVersion());
      // A non-zero status resets to state 1, unbinding any connection, then posts message 3 with
      // the status and no resolution, using a new adapter as callbacks.
      if (status != 0) {
         moveToState(1, null);
         triggerNotAvailable(new LegacyClientCallbackAdapter(), status, null);
         return;
      }
      connect(new LegacyClientCallbackAdapter());
   }

   @NonNull
   public String getEndpointPackageName() {
      // Throws rather than returning null when the client is not in state 4 or has no endpoint.
      if (isConnected()) {
         ServiceEndpoint endpoint = mEndpoint;
         if (endpoint != null) {
            return endpoint.getPackageName();
         }
      }
      throw new RuntimeException("Failed to connect when checking package");
   }

   public void onPostInitHandler(int statusCode, @Nullable IBinder binder, @Nullable Bundle data, int generation) {
      Handler handler = this.mHandler;
      // Posts message 1 with the generation the caller passes, not the current one;
      // getRemoteService passes the current count when it reports code 8.
      handler.sendMessage(handler.obtainMessage(1, generation, -1, new ServiceResultListener(this, statusCode, binder, data)));
   }

   /**
    * Moves the client to the given state, binding or unbinding the service connection as needed.
    * A service must be given exactly when the state is 4 (connected).
    */
   public final void moveToState(int state, @Nullable IInterface service) {
      // Runs before the lock is taken: moveToState(4, null) and moveToState(1, service) both throw
      // here and leave the state unchanged.
      Preconditions.checkState((state == 4) == (service != null));
      synchronized (mLock) {
         // State and service are written before acting, so onConnectedLocked and the endpoint
         // choice below already see the new state.
         this.mConnectState = state;
         mService = service;
         // State 1 unbinds and drops the connection, states 2 and 3 (re)bind, state 4 hands the
         // service to onConnectedLocked, and any other state only records the value.
         if (state != 1) {
            if (state != 2 && state != 3) {
               if (state == 4) {
                  Preconditions.checkNotNull(service);
                  // Runs while mLock is held, the same lock isConnected and getService take.
                  onConnectedLocked((T) service);
               }
            } else {
               ClientServiceConnection connection = this.mConnection;
               // A live connection on entry to state 2 or 3 means connect ran again without
               // disconnect; the old connection is unbound and the generation raised, so it no
               // longer matches the connection created next.
               if (connection != null) {
                  ServiceEndpoint endpoint = mEndpoint;
                  if (endpoint != null) {
                     String action = endpoint.getAction();
                     String packageName = endpoint.getPackageName();
                     new StringBuilder()
                           .append("Calling connect() while still connected, missing disconnect() for ")
                           .append(action).append(" on ").append(packageName);
                     String currentAction = mEndpoint.getAction();
                     Preconditions.checkNotNull(currentAction);
                     mSupervisor.unbindService(currentAction, mEndpoint.getPackageName(), mEndpoint.getBindFlags(), connection, getClientName(),
                           mEndpoint.usesDynamicLookup());
                     mDisconnectCount.incrementAndGet();
                  }
               }
               // Created after any increment above, so it carries the newest generation.
               ClientServiceConnection newConnection = this.mConnection = new ClientServiceConnection(this, mDisconnectCount.get());
               ServiceEndpoint newEndpoint;
               // Only in state 3, and only when getLocalStartServiceAction() names an action, does the endpoint use
               // this app's own package; otherwise it targets getStartServicePackage() with getStartServiceAction().
               if (this.mConnectState == 3 && getLocalStartServiceAction() != null) {
                  newEndpoint = new ServiceEndpoint(getContext().getPackageName(), getLocalStartServiceAction(), true, ConnectionSupervisor.getDefaultBindFlags(), false);
               } else {
                  newEndpoint = new ServiceEndpoint(getStartServicePackage(), getStartServiceAction(), false, ConnectionSupervisor.getDefaultBindFlags(), getUseDynamicLookup());
               }
               mEndpoint = newEndpoint;
               // With the default getUseDynamicLookup this check cannot fail, since dynamic lookup
               // is chosen only when the version is at least 211700000, which exceeds 17895000;
               // the local endpoint always passes false.
               if (newEndpoint.usesDynamicLookup() && getMinApkVersion() < 17895000) {
                  throw new IllegalStateException("Internal Error, the minimum apk version of this BaseGmsClient is too low to support dynamic lookup. Start service action: "
                        .concat(String.valueOf(mEndpoint.getAction())));
               }
               ConnectionSupervisor supervisor = this.mSupervisor;
               String action = mEndpoint.getAction();
               Preconditions.checkNotNull(action);
               String packageName = mEndpoint.getPackageName();
               int bindFlags = mEndpoint.getBindFlags();
               String clientName = getClientName();
               boolean dynamicLookup = mEndpoint.usesDynamicLookup();
               Executor executor = getBindServiceExecutor();
               // When bindService returns false, code 16 is posted with the current generation;
               // the state stays 2 or 3 and mConnection keeps the new object.
               if (!supervisor.bindService(new BindingConfig(action, packageName, bindFlags, dynamicLookup), newConnection, clientName, executor)) {
                  String failedAction = mEndpoint.getAction();
                  String failedPackage = mEndpoint.getPackageName();
                  new StringBuilder().append("unable to connect to service: ").append(failedAction).append(" on ")
                        .append(failedPackage);
                  postBindingResult(16, null, mDisconnectCount.get());
               }
            }
         } else {
            // Unbinds using the stored endpoint and drops the connection; with no connection,
            // state 1 only records the state, and mEndpoint is kept either way.
            ClientServiceConnection connection = this.mConnection;
            if (connection != null) {
               String action = mEndpoint.getAction();
               Preconditions.checkNotNull(action);
               mSupervisor.unbindService(action, mEndpoint.getPackageName(), mEndpoint.getBindFlags(), connection, getClientName(), mEndpoint.usesDynamicLookup());
               this.mConnection = null;
            }
         }
      }
   }

   public int getMinApkVersion() {
      // Feeds checkAvailabilityAndConnect, getUseDynamicLookup and the dynamic-lookup check in
      // moveToState.
      return ApiAvailability.CLIENT_VERSION;
   }

   @NonNull
   public final String getClientName() {
      String name = mClientClassName;
      return name == null ? mContext.getClass().getName() : name;
   }

   public boolean isConnecting() {
      synchronized (mLock) {
         int state = this.mConnectState;
         boolean connecting = true;
         // Both binding states, 2 and 3, count as connecting.
         if (state != 2 && state != 3) {
            connecting = false;
         }
         return connecting;
      }
   }

   /**
    * Builds the service request and sends it to the service broker, if one is bound.
    */
   @WorkerThread
   public void getRemoteService(@Nullable IAccountAccessor accountAccessor, @NonNull Set<Scope> scopes) {
      // The request starts from defaults and is then overwritten: a null scopes set keeps
      // DEFAULT_SCOPES, while an empty set yields an empty array.
      Bundle extras = getGetServiceRequestExtraArgs();
      int clientId = mClientId;
      String tag = mAttributionTag;
      int clientVersion = ApiAvailability.CLIENT_VERSION;
      Scope[] defaultScopes = GetServiceRequest.DEFAULT_SCOPES;
      Bundle requestExtras = new Bundle();
      Feature[] defaultFeatures = GetServiceRequest.DEFAULT_FEATURES;
      GetServiceRequest request = new GetServiceRequest(6, clientId, clientVersion, null, null, defaultScopes, requestExtras, null, defaultFeatures,
            defaultFeatures, true, 0, false, tag);
      request.callingPackage = mContext.getPackageName();
      request.extras = extras;
      if (scopes != null) {
         request.scopes = scopes.toArray(new Scope[0]);
      }
      // requiresSignIn takes precedence over requiresAccount, and the account accessor binder is
      // attached only in the sign-in branch.
      if (requiresSignIn()) {
         Account account = getAccount();
         // When requiresSignIn() is true, a missing account is replaced by a placeholder account of type
         // "com.google".
         request.account = account == null ? new Account("<<default account>>", "com.google") : account;
         if (accountAccessor != null) {
            request.accountAccessor = accountAccessor.asBinder();
         }
      } else if (requiresAccount()) {
         request.account = getAccount();
      }
      request.knownFeatures = EMPTY_FEATURES;
      request.apiFeatures = getApiFeatures();
      if (usesClientTelemetry()) {
         request.usesTelemetry = true;
      }
      // Catch order matters: DeadObjectException is a RemoteException and SecurityException is a
      // RuntimeException, so each must be caught before the combined clause. A dead broker posts
      // suspension cause 3, a SecurityException propagates, and other failures post code 8.
      try {
         synchronized (mServiceBrokerLock) {
            ServiceBroker broker = mServiceBroker;
            // Without a broker the method returns without sending anything and posts nothing.
            if (broker != null) {
               int generation = mDisconnectCount.get();
               // The callbacks capture the generation read while the broker lock is held.
               broker.getService(new BrokerCallbacks(this, generation), request);
            }
            return;
         }
      } catch (DeadObjectException e) {
         triggerConnectionSuspended(3);
         return;
      } catch (SecurityException e) {
         throw e;
      } catch (RemoteException | RuntimeException e) {
         onPostInitHandler(8, null, null, mDisconnectCount.get());
         return;
      }
   }

   @CallSuper
   public void onConnectionSuspended(int cause) {
      // The base implementation changes no client state; @CallSuper asks overriding methods to
      // call it.
      System.currentTimeMillis();
   }

   @NonNull
   public final T getService() {
      try {
         synchronized (mLock) {
            if (mConnectState == 5) {
               throw new DeadObjectException();
            }
            checkConnected();
            IInterface service = mService;
            Preconditions.checkNotNull(service, "Client is connected but service is null");
            return (T) service;
         }
      } catch (Throwable thrown) {
         // sneakyThrow never returns; the throw keyword only satisfies Java's rule that the method
         // must end with a return or a throw.
         throw sneakyThrow(thrown);
      }
   }

   @CallSuper
   public void onConnectedLocked(@NonNull T service) {
      System.currentTimeMillis();
   }

   /**
    * The counter is bumped first, so messages already queued with the old value carry a number
    * that no longer matches mDisconnectCount.
    */
   public void disconnect() {
      mDisconnectCount.incrementAndGet();
      // Listeners are detached in list order and the list is emptied under its own monitor, so no
      // new listener can be added between the detach calls and the clear.
      synchronized (mClientListeners) {
         int size = mClientListeners.size();
         for (int i = 0; i < size; i++) {
            ((ClientListener) mClientListeners.get(i)).detach();
         }
         mClientListeners.clear();
      }
      // The broker is cleared under the same lock getRemoteService reads it under, so a request never goes to
      // a broker cleared here.
      synchronized (mServiceBrokerLock) {
         mServiceBroker = null;
      }
      // Entering state 1 last unbinds the connection after listeners and the broker are gone.
      moveToState(1, null);
   }

   public boolean isConnected() {
      synchronized (mLock) {
         return mConnectState == 4;
      }
   }

   @CallSuper
   public void onConnectionFailed(@NonNull ConnectionResult result) {
      result.getErrorCode();
      System.currentTimeMillis();
   }

   @NonNull
   public Set<Scope> getScopes() {
      return Collections.emptySet();
   }

   public final void checkConnected() {
      if (!isConnected()) {
         throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
      }
   }

   public void triggerNotAvailable(@NonNull ConnectionProgressReportCallbacks callbacks, int errorCode, @Nullable PendingIntent resolution) {
      // Records callbacks as connect does but does not change state; posts message 3 carrying the
      // generation, the error code and the resolution.
      Preconditions.checkNotNull(callbacks, "Connection progress callbacks cannot be null.");
      mConnectionProgressReportCallbacks = callbacks;
      Handler handler = this.mHandler;
      handler.sendMessage(handler.obtainMessage(3, mDisconnectCount.get(), errorCode, resolution));
   }

   public final void postBindingResult(int errorCode, @Nullable Bundle data, int generation) {
      Handler handler = this.mHandler;
      // Posts message 7 with the caller's generation and a BindingResultListener holding
      // errorCode; the data bundle is not included.
      handler.sendMessage(handler.obtainMessage(7, generation, -1, new BindingResultListener(this, errorCode, null)));
   }

   public void onUserSignOut(@NonNull SignOutCallbacks callback) {
      // Completes at once, on the calling thread.
      callback.onSignOutComplete();
   }

   public void triggerConnectionSuspended(int cause) {
      Handler handler = this.mHandler;
      // Posts message 6 with the current generation and the cause as its second argument.
      handler.sendMessage(handler.obtainMessage(6, mDisconnectCount.get(), cause));
   }

   public BaseGmsClient(@NonNull Context context, @NonNull Looper looper, @NonNull ConnectionSupervisor supervisor,
         @NonNull ApiAvailability availability, int clientId, @Nullable BaseConnectionCallbacks connectedCallbacks, @Nullable BaseOnConnectionFailedListener connectionFailedListener, @Nullable String clientClassName) {
      // The looper is only checked and handed to ClientHandler, so every posted message is handled
      // on that looper's thread; the callbacks may be null on this path.
      Preconditions.checkNotNull(context, "Context must not be null");
      this.mContext = context;
      Preconditions.checkNotNull(looper, "Looper must not be null");
      Preconditions.checkNotNull(supervisor, "Supervisor must not be null");
      this.mSupervisor = supervisor;
      Preconditions.checkNotNull(availability, "API availability must not be null");
      this.mApiAvailability = availability;
      mHandler = new ClientHandler(this, looper);
      mClientId = clientId;
      mConnectionCallbacks = connectedCallbacks;
      mConnectionFailedListener = connectionFailedListener;
      mClientClassName = clientClassName;
   }

   public static ArrayList getClientListeners(BaseGmsClient client) {
      return client.mClientListeners;
   }

   /**
    * Passes null as the service, so moveToState accepts only target states other than 4.
    */
   public static void moveClientToState(BaseGmsClient client, int state, IInterface service) {
      client.moveToState(state, null);
   }

   public static boolean isReconnectPending(BaseGmsClient client) {
      return client.mReconnectPending;
   }

   public static BaseConnectionCallbacks getConnectionCallbacks(BaseGmsClient client) {
      return client.mConnectionCallbacks;
   }

   public static Object getServiceBrokerLock(BaseGmsClient client) {
      return client.mServiceBrokerLock;
   }

   public static ConnectionResult getBindFailureResult(BaseGmsClient client) {
      return client.mBindFailureResult;
   }

   public static void setServiceBroker(BaseGmsClient client, ServiceBroker broker) {
      // Writes the field without locking; getServiceBrokerLock returns the lock that disconnect
      // and getRemoteService hold around it.
      client.mServiceBroker = broker;
   }

   public static void setBindFailureResult(BaseGmsClient client, ConnectionResult result) {
      client.mBindFailureResult = result;
   }

   public static BaseOnConnectionFailedListener getConnectionFailedListener(BaseGmsClient client) {
      return client.mConnectionFailedListener;
   }

   @Nullable
   public ConnectionTelemetryConfiguration getTelemetryConfiguration() {
      // Returns null until setConnectionInfo has stored info.
      ConnectionInfo connectionInfo = this.mConnectionInfo;
      if (connectionInfo == null) {
         return null;
      }
      return connectionInfo.telemetryConfiguration;
   }

   @Nullable
   public Bundle getConnectionHint() {
      return null;
   }

   public int getClientId() {
      return mClientId;
   }

   @NonNull
   public final Context getContext() {
      return mContext;
   }

   @NonNull
   public abstract String getStartServiceAction();

   @NonNull
   public String getStartServicePackage() {
      // The target package for every endpoint except the state-3 local one.
      return "com.google.android.gms";
   }

   public boolean usesClientTelemetry() {
      // False disables both telemetry forwarding in setConnectionInfo and the request's
      // usesTelemetry flag.
      return false;
   }

   @Nullable
   public String getLastDisconnectMessage() {
      return mLastDisconnectMessage;
   }

   @NonNull
   public abstract String getServiceDescriptor();

   public void setAttributionTag(@NonNull String tag) {
      // Read freshly by each getRemoteService call, so a new tag applies only to later requests.
      mAttributionTag = tag;
   }

   public boolean requiresSignIn() {
      return false;
   }

   public boolean requiresGooglePlayServices() {
      return true;
   }

   public boolean requiresAccount() {
      return false;
   }

   @NonNull
   public Feature[] getApiFeatures() {
      return EMPTY_FEATURES;
   }

   public boolean hasConnectionInfo() {
      return mConnectionInfo != null;
   }

   @Nullable
   public abstract T createServiceInterface(@NonNull IBinder binder);

   @Nullable
   public final Feature[] getAvailableFeatures() {
      // Like getTelemetryConfiguration, this returns null before any connection info arrives.
      ConnectionInfo connectionInfo = this.mConnectionInfo;
      if (connectionInfo == null) {
         return null;
      }
      return connectionInfo.availableFeatures;
   }

   @Nullable
   public Account getAccount() {
      return null;
   }

   @Nullable
   public Executor getBindServiceExecutor() {
      return null;
   }

   @Nullable
   public String getLocalStartServiceAction() {
      return null;
   }

   public boolean providesSignIn() {
      return false;
   }

   /** Rethrows any throwable, checked or not, without declaring it. */
   private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
      // The cast to E is unchecked, so the original throwable is thrown as-is, whatever its type.
      throw (E) thrown;
   }

   public interface BaseConnectionCallbacks {
      void onConnected(@Nullable Bundle connectionHint);

      void onConnectionSuspended(int cause);
   }

   public interface BaseOnConnectionFailedListener {
      void onConnectionFailed(@NonNull ConnectionResult result);
   }

   /**
    * An inner class, so its callbacks act on the enclosing client; checkAvailabilityAndConnect
    * passes a new instance to both connect and triggerNotAvailable.
    */
   public class LegacyClientCallbackAdapter implements ConnectionProgressReportCallbacks {
      @Override
      public final void onReportServiceBinding(@NonNull ConnectionResult result) {
         // On success the service request is sent with the scopes from getScopes(); on failure the
         // result goes to the failed listener, if one is set.
         if (result.isSuccess()) {
            getRemoteService(null, getScopes());
            return;
         }
         // A failed result is dropped when no failure listener was supplied.
         if (BaseGmsClient.getConnectionFailedListener(BaseGmsClient.this) != null) {
            BaseGmsClient.getConnectionFailedListener(BaseGmsClient.this).onConnectionFailed(result);
         }
      }
   }

   public interface ConnectionProgressReportCallbacks {
      void onReportServiceBinding(@NonNull ConnectionResult result);
   }

   public interface SignOutCallbacks {
      void onSignOutComplete();
   }
}

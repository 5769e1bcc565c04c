/*
 * Drives a minimal BaseGmsClient subclass through connect, lost connection and disconnect under
 * Robolectric, and checks mConnectState after each main-looper idle. A package named
 * com.google.android.gms is installed at ApiAvailability.CLIENT_VERSION. Robolectric's bindService
 * for the broker component returns brokerBinder, whose attached ServiceBroker answers getService
 * at once with status 0 and serviceBinder. Two counters in the callbacks record onConnected and
 * onConnectionSuspended calls. With them the test shows that a suspension queued before disconnect
 * is dropped, while one queued afterwards reaches the callback.
 */
package com.alneno.net.android

import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import com.google.android.gms.common.internal.BaseGmsClient
import com.google.android.gms.common.internal.GetServiceRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.ApiAvailability
import unnamed.BrokerCallbacks
import unnamed.ServiceBroker

@RunWith(RobolectricTestRunner::class)
class LibraryClientTest {
    /**
     * Uses service id 1, the main looper and a failure listener that does nothing;
     * createServiceInterface wraps the binder in an IInterface whose asBinder returns it.
     */
    class Client(context: Context, callbacks: BaseConnectionCallbacks) :
        BaseGmsClient<IInterface>(context, Looper.getMainLooper(), 1, callbacks, BaseGmsClient.BaseOnConnectionFailedListener { }, null) {
        override fun getStartServiceAction() = "test.action.BIND"
        override fun getServiceDescriptor() = "test.Service"
        override fun createServiceInterface(binder: IBinder): IInterface = IInterface { binder }
    }

    @Test
    fun clientMovesBetweenStatesAndDropsMessagesOfAnOldGeneration() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.gms"
            longVersionCode = ApiAvailability.CLIENT_VERSION.toLong()
            applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.gms"; enabled = true }
        })
        // Carries the same descriptor the client reports from getServiceDescriptor, attached with
        // no local owner.
        val serviceBinder = Binder().apply { attachInterface(null, "test.Service") }
        val brokerBinder = Binder()
        val broker = object : ServiceBroker {
            override fun asBinder() = brokerBinder
            override fun getService(callbacks: BrokerCallbacks, request: GetServiceRequest) =
                callbacks.onPostInitComplete(0, serviceBinder, null)
        }
        // Attaching broker under ServiceBroker.DESCRIPTOR makes queryLocalInterface with that
        // descriptor on brokerBinder return this same object.
        brokerBinder.attachInterface(broker, ServiceBroker.DESCRIPTOR)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName("com.google.android.gms", "Broker"), brokerBinder)
        var connected = 0
        var suspended = 0
        val client = Client(app, object : BaseGmsClient.BaseConnectionCallbacks {
            override fun onConnected(connectionHint: Bundle?) { connected++ }
            override fun onConnectionSuspended(cause: Int) { suspended++ }
        })
        // Nothing the bind starts is delivered until this runs the main looper's queued messages,
        // which is why each state check after a connect or disconnect follows an idle.
        val idle = { shadowOf(Looper.getMainLooper()).idle() }

        client.checkAvailabilityAndConnect()
        assertEquals(2, client.mConnectState) // binding
        idle()
        assertEquals(4, client.mConnectState) // bound, broker asked, service handed over
        assertEquals(1, connected)

        client.triggerConnectionSuspended(1) // "connection lost", queued with the current generation...
        client.disconnect() // ...which the disconnect makes old
        idle()
        assertEquals(0, suspended)
        assertEquals(1, client.mConnectState)

        // A second connect after the disconnect goes through the same binding path and must end at
        // 4 again, with onConnected counted a second time.
        client.checkAvailabilityAndConnect()
        idle()
        assertEquals(4, client.mConnectState)
        assertEquals(2, connected)
        client.triggerConnectionSuspended(1) // current generation: 4 -> 5 -> 1
        idle()
        assertEquals(1, suspended)
        assertEquals(1, client.mConnectState)
    }
}

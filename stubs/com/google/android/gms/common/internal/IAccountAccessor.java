// Stand-in for the Play-services IAccountAccessor interface (the account accessor) that BaseGmsClient.java names in its own
// package (not served on Maven Central): its binder is passed along with a service request.
package com.google.android.gms.common.internal;

import android.os.IBinder;

public interface IAccountAccessor {
   IBinder asBinder();
}

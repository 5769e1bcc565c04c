// Stand-in for Play services' IAccountAccessor, the account accessor interface that
// BaseGmsClient.java names in its own package (a stand-in because the project keeps its own copy of
// the client base in this package): its binder is passed along with a service request.
package com.google.android.gms.common.internal;

import android.os.IBinder;

public interface IAccountAccessor {
   IBinder asBinder();
}

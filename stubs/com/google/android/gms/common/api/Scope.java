// Stand-in for Play services' com.google.android.gms.common.api.Scope (a stand-in because the
// project keeps its own copy of the Play-services client base,
// gms/common/internal/BaseGmsClient.java, so the library is not added): an access scope a client
// requests; the project only passes sets and arrays of it along.
package com.google.android.gms.common.api;

public final class Scope {
}

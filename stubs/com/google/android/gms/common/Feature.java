// Stand-in for Play services' com.google.android.gms.common.Feature (a stand-in because the project
// keeps its own copy of the Play-services client base, gms/common/internal/BaseGmsClient.java, so
// the library is not added): a feature of a service API; the project only passes arrays of it along.
package com.google.android.gms.common;

public final class Feature {
}

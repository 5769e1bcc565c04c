// Stand-in for Play services' com.google.android.gms.common.Feature (not served on Maven Central):
// a feature of a service API; the project only passes arrays of it along.
package com.google.android.gms.common;

public final class Feature {
}

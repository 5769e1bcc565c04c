// Stand-in for Play services' com.google.android.gms.common.api.Scope (not served on Maven Central):
// an access scope a client requests; the project only passes sets and arrays of it along.
package com.google.android.gms.common.api;

public final class Scope {
}

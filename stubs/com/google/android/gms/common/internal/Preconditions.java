// Stand-in for Play services' Preconditions, the precondition checks the client base
// BaseGmsClient.java calls in its own package (a stand-in because the project keeps its own copy of
// the client base in this package).
package com.google.android.gms.common.internal;

public final class Preconditions {
   private Preconditions() {
   }

   /** Returns the reference; throws NullPointerException when it is null. */
   public static <T> T checkNotNull(T reference) {
      if (reference == null) {
         throw new NullPointerException("null reference");
      }
      return reference;
   }

   /** Returns the reference; throws NullPointerException with the message when it is null. */
   public static <T> T checkNotNull(T reference, Object message) {
      if (reference == null) {
         throw new NullPointerException(String.valueOf(message));
      }
      return reference;
   }

   /** Throws IllegalStateException unless the state holds. */
   public static void checkState(boolean state) {
      if (!state) {
         throw new IllegalStateException();
      }
   }
}

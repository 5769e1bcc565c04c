/*
 * Immutable value describing a bind target for ConnectionSupervisor: the action and package that
 * make up the Intent, the flags passed to bindService, and a dynamic-lookup switch.
 */
package unnamed;

/**
 * What the connection supervisor binds: a service action in a package, with bind flags.
 */
public final class BindingConfig {
   private final String action;
   private final String packageName;
   private final int bindFlags;
   private final boolean dynamicLookup;

   /**
    * Values are stored as given, with no null or range checks.
    */
   public BindingConfig(String action, String packageName, int bindFlags, boolean dynamicLookup) {
      this.action = action;
      this.packageName = packageName;
      this.bindFlags = bindFlags;
      this.dynamicLookup = dynamicLookup;
   }

   public String getAction() {
      return action;
   }

   public String getPackageName() {
      return packageName;
   }

   public int getBindFlags() {
      return bindFlags;
   }

   public boolean usesDynamicLookup() {
      return dynamicLookup;
   }
}

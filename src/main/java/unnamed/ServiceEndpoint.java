package unnamed;

/**
 * Where a client binds: the service's package and action, the bind flags and whether the
 * service is found by dynamic lookup. {@code local} is set for a service in the client's own app.
 */
public final class ServiceEndpoint {
   private final String packageName;
   private final String action;
   private final boolean local;
   private final int bindFlags;
   private final boolean dynamicLookup;

   public ServiceEndpoint(String packageName, String action, boolean local, int bindFlags, boolean dynamicLookup) {
      this.packageName = packageName;
      this.action = action;
      this.local = local;
      this.bindFlags = bindFlags;
      this.dynamicLookup = dynamicLookup;
   }

   public String getPackageName() {
      return packageName;
   }

   public String getAction() {
      return action;
   }

   public int getBindFlags() {
      return bindFlags;
   }

   public boolean usesDynamicLookup() {
      return dynamicLookup;
   }
}

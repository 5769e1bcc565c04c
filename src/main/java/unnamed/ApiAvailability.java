package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

/**
 * Checks that the services package is installed, enabled and new enough for a client.
 */
public final class ApiAvailability {
   /** The version of the services API this client is built against. */
   public static final int CLIENT_VERSION = 12451000;

   private static final String SERVICES_PACKAGE = "com.google.android.gms";
   private static final ApiAvailability INSTANCE = new ApiAvailability();

   public static ApiAvailability getInstance() {
      return INSTANCE;
   }

   /** 0 when available; 1 missing, 2 older than minVersion, 3 disabled. */
   public int checkAvailability(Context context, int minVersion) {
      PackageInfo info;
      try {
         info = context.getPackageManager().getPackageInfo(SERVICES_PACKAGE, 0);
      } catch (PackageManager.NameNotFoundException e) {
         return 1;
      }
      if (info.applicationInfo != null && !info.applicationInfo.enabled) {
         return 3;
      }
      return PackageInfoCompat.getLongVersionCode(info) < minVersion ? 2 : 0;
   }
}

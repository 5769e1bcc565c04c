package unnamed;

import androidx.annotation.Nullable;

/**
 * Holds the telemetry configuration the services last reported (null when none).
 */
public final class TelemetryConfigManager {
   private static final TelemetryConfigManager INSTANCE = new TelemetryConfigManager();

   @Nullable
   private volatile Object configuration;

   public static TelemetryConfigManager getInstance() {
      return INSTANCE;
   }

   public void setConfiguration(@Nullable Object configuration) {
      this.configuration = configuration;
   }
}

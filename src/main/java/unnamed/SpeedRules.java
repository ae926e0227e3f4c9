/*
 * Immutable snapshot of the user's speed settings, taken once at construction, with a warning
 * threshold derived as 5 below the allowed speeding and never below 0.
 */
package unnamed;

public class SpeedRules {
  /**
   * Margin subtracted from the allowed speeding to obtain the earlier warning threshold.
   */
  private final static int THRESHOLD = 5;

  private final int citySpeedLimit;
  private final int highwaySpeedLimit;
  private final int warningThreshold;
  private final int maxWarningThreshold;
  private static String RULES_TAG = "Rules";

  public SpeedRules(final SettingsReader settings) {
    citySpeedLimit = settings.getSpeedLimitCity();
    highwaySpeedLimit = settings.getSpeedLimitHighway();
    maxWarningThreshold = settings.getAllowedSpeeding();

    // For example, allowed speeding 12 gives a warning threshold of 7; allowed speeding 3 gives 0
    // because it is below the margin.
    warningThreshold = maxWarningThreshold >= THRESHOLD
            ? maxWarningThreshold - THRESHOLD
            : 0;
  }



  public int getCitySpeedLimit() {
    return citySpeedLimit;
  }

  public int getHighwaySpeedLimit() {
    return highwaySpeedLimit;
  }

  public int getWarningThreshold() {
    return warningThreshold;
  }

  public int getMaxWarningThreshold() {
    return maxWarningThreshold;
  }
}

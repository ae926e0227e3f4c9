/*
 * Static lookup table that maps thirteen speed-limit keys to a single shared value. It is filled
 * once by the static initializer when the class loads. The private constructor leaves the map as
 * the class's only use.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class SpeedLimitAliases {

  /**
   * The map is a HashMap, so a key that is not listed returns null and callers must handle keys
   * with no alias.
   */
  public static final Map<String, String> SPEED_LIMIT_ALIASES = new HashMap<String, String>();

  static {
    SPEED_LIMIT_ALIASES.put("maximum_speed_20", "special_speed_limit");
    SPEED_LIMIT_ALIASES.put("maximum_speed_100", "special_speed_limit");
    SPEED_LIMIT_ALIASES.put("maximum_speed_120", "special_speed_limit");
    SPEED_LIMIT_ALIASES.put("maximum_speed_40", "special_speed_limit");
    SPEED_LIMIT_ALIASES.put("maximum_speed_70", "special_speed_limit");
    SPEED_LIMIT_ALIASES.put("maximum_speed_50", "special_speed_limit");
    SPEED_LIMIT_ALIASES.put("maximum_speed_5", "special_speed_limit");
    SPEED_LIMIT_ALIASES.put("maximum_speed_30", "special_speed_limit");
    SPEED_LIMIT_ALIASES.put("maximum_speed_60", "special_speed_limit");
    SPEED_LIMIT_ALIASES.put("maximum_speed_110", "special_speed_limit");
    SPEED_LIMIT_ALIASES.put("maximum_speed_10", "special_speed_limit");
    SPEED_LIMIT_ALIASES.put("maximum_speed_90", "special_speed_limit");
    SPEED_LIMIT_ALIASES.put("maximum_speed_80", "special_speed_limit");
  }

  private SpeedLimitAliases() {}
}

/*
 * Gson deserializer for RegionRules. It maps the measurement system to a speed unit, reads the
 * required speed rules from a nested "rules" object, reads optional traffic side and the required
 * region id, and wraps any failure in a JsonParseException.
 */
package unnamed;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.selmemex.android.model.api.RegionRules;

public class RegionRulesDeserializer implements JsonDeserializer<RegionRules> {
  @Override
  public RegionRules deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    return deserializeRegionRules(json, typeOfT, context);
  }

  public RegionRules deserializeRegionRules(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    try {
      JsonObject property = json.getAsJsonObject();
      RegionRules rules = new RegionRules();

      // "metric" maps to "kmh" and "imperial" to "mph"; any other value, or no key, leaves the
      // default unit.
      if (property.has("measurement_system")) {
        if (property.getAsJsonPrimitive("measurement_system").getAsString().equals("metric")) {
          rules.setMeasureSystem("kmh");
        } else if (property.getAsJsonPrimitive("measurement_system").getAsString().equals("imperial")) {
          rules.setMeasureSystem("mph");
        }
      }

      // The "rules" object and all four of its fields are required; any one missing throws and
      // fails the whole parse.
      JsonObject param = property.get("rules").getAsJsonObject();
      rules.setCancelByIntersection(param.getAsJsonPrimitive("cancel_on_intersection").getAsBoolean());
      rules.setCitySpeedLimit(param.getAsJsonPrimitive("city_speed_limit").getAsDouble());
      rules.setHighwaySpeedLimit(param.getAsJsonPrimitive("highway_speed_limit").getAsDouble());
      rules.setMaxWarningThreshold(param.getAsJsonPrimitive("allowed_speeding").getAsDouble());


      if (property.has("traffic")) {
        final String traffic = property.getAsJsonPrimitive("traffic").getAsString();
        // "right_hand" means right-side traffic, any other value left-side. Without "traffic"
        // the default (right) stays.
        rules.setRightSideTraffic(traffic.equals("right_hand"));
      }
      // The id is read last, so a missing id fails after every other field has been set on an
      // object that is then discarded.
      rules.setRegionId(property.getAsJsonPrimitive("id").getAsInt());

      return rules;
    } catch (Exception e) {
      throw new JsonParseException("Unparseble city: \"" + json.toString(), e);
    }
  }
}

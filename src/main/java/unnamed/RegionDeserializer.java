/*
 * Gson deserializer for Region. It reads the required name and boundary, then walks the optional
 * params object to set behaviour relative to the city, a speed limit, flags for ignoring crosswalk
 * and yield signs, and a list of directions. Any exception during parsing is wrapped in a
 * JsonParseException with the raw JSON.
 */
package unnamed;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

import ru.selmemex.android.model.api.Region;

public class RegionDeserializer implements JsonDeserializer<Region> {
  @Override
  public Region deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    return deserializeRegion(json, typeOfT, context);
  }

  public Region deserializeRegion(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    try {
      JsonObject property = json.getAsJsonObject();
      Region region = new Region();
      region.setName(property.getAsJsonPrimitive("name").getAsString());
      region.setPolygon(property.getAsJsonPrimitive("boundary").getAsString());

      // Without params, behaviour, speed restriction, ignore flags and directions keep whatever
      // defaults Region has.
      if (property.has("params")) {
        Set<Map.Entry<String, JsonElement>> params = property.getAsJsonObject("params").entrySet();
        List<Integer> directions = new ArrayList<>();

        boolean extendsCity = false;
        boolean reducesCity = false;

        for (Map.Entry<String, JsonElement> param : params) {
          switch (param.getKey()) {
            case "extends_city":
              extendsCity = param.getValue().getAsBoolean();
              // Each flag sets behaviour as it is read; the check after the loop decides the final
              // value, so the order of keys in the JSON does not matter.
              if (extendsCity) region.setBehaviour(Region.Behaviour.EXTENDS);
              break;

            case "reduces_city":
              reducesCity = param.getValue().getAsBoolean();
              if (reducesCity) region.setBehaviour(Region.Behaviour.REDUCES);
              break;

            case "speed_limit":
              // The limit must be an integer; a fractional or text value throws and fails the
              // whole region.
              region.setSpeedRestriction(new Region.SpeedRestriction(param.getValue().getAsInt()));
              break;

            case "ignore_crosswalk":
              region.setIgnorePedestrianSign(param.getValue().getAsBoolean());
              break;

            case "ignore_yield_sign":
              region.setIgnoreGiveWaySign(param.getValue().getAsBoolean());
              break;

            default:
              // Every other key whose name contains "direction" adds its integer value, so
              // "direction_1": 90 and "direction_2": 270 give [90, 270] in iteration order. Keys
              // matching nothing are ignored.
              if (param.getKey().contains("direction"))
                directions.add(param.getValue().getAsInt());
          }
        }

        // Behaviour is UNKNOWN when both flags are true or neither is. With exactly one true, it
        // follows that flag.
        if ((extendsCity && reducesCity) || (!extendsCity && !reducesCity))
          region.setBehaviour(Region.Behaviour.UNKNOWN);

        // Unboxes the collected values into an int array, which is empty when no direction keys
        // were present.
        region.setDirections(ArrayUtils.toPrimitive(directions.toArray(new Integer[directions.size()])));
      }

      return region;
    } catch (Exception e) {
      throw new JsonParseException("Unparseble region: \"" + json.toString(), e);
    }
  }
}

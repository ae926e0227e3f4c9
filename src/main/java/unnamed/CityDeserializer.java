/*
 * Gson deserializer that builds a City from its name and boundary fields. Both fields are
 * required, and any failure, including a non-object element or a missing field, is rethrown as a
 * JsonParseException carrying the raw JSON text.
 */
package unnamed;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.selmemex.android.model.api.City;

public class CityDeserializer implements JsonDeserializer<City> {
  @Override
  public City deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    return deserializeCity(json, typeOfT, context);
  }

  public City deserializeCity(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    try {
      JsonObject object = json.getAsJsonObject();
      City city = new City();

      // The boundary is stored as the raw polygon string and is not parsed here.
      city.setName(object.getAsJsonPrimitive("name").getAsString());
      city.setPolygon(object.getAsJsonPrimitive("boundary").getAsString());

      return city;
    } catch (Exception e) {
      throw new JsonParseException("Unparseble city: \"" + json.toString(), e);
    }
  }
}

/*
 * Gson deserializer for Neuron that reads a required id, an optional url that defaults to an empty
 * string, and an optional UTC update time. A missing or unparsable time falls back to the epoch
 * (Date(0)) instead of failing.
 */
package unnamed;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import ru.selmemex.android.model.api.Neuron;

public class NeuronDeserializer implements JsonDeserializer<Neuron> {
  @Override
  public Neuron deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    return deserializeNeuron(json, typeOfT, context);
  }

  public Neuron deserializeNeuron(JsonElement json, Type typeOfT, JsonDeserializationContext context)
  {
    JsonObject object = json.getAsJsonObject();

    final int          id             = object.getAsJsonPrimitive("id").getAsInt();
    // Only a missing key gives the empty string; a present url must be a JSON primitive.
    final String       persistentUrl  = object.has("url") ? object.getAsJsonPrimitive("url").getAsString() : "";
    Date               updatedAt;
    if (object.has("updated_at")) {
      final String dateStr = object.getAsJsonPrimitive("updated_at").getAsString();

      SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
      parser.setTimeZone(TimeZone.getTimeZone("UTC"));

      try {
        // Uses the same pattern as the other deserializers here, so the server's format has to
        // match in each of them.
        updatedAt = parser.parse(dateStr);
      } catch (ParseException e) {
        updatedAt = new Date(0);
        e.printStackTrace();
      }
    } else {
      updatedAt = new Date(0);
    }

    return new Neuron(id, persistentUrl, updatedAt);
  }
}

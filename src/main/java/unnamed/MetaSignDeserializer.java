/*
 * Gson deserializer for MetaSign. It reads the required id, slug and index, an optional image
 * suffix and an optional update time in UTC. A missing or unparsable time becomes the epoch
 * (Date(0)), which does not fail the element.
 */
package unnamed;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import ru.selmemex.android.model.api.MetaSign;

public class MetaSignDeserializer implements JsonDeserializer<MetaSign> {
  private static final String TAG = "MetaSignDeserializerTAG";

  @Override
  public MetaSign deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    return deserializeMetaSign(json, typeOfT, context);
  }

  public MetaSign deserializeMetaSign(
      JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    JsonObject object = json.getAsJsonObject();

    final int   id         = object.getAsJsonPrimitive("id").getAsInt();
    final String metaSlug  = object.getAsJsonPrimitive("meta_sign_slug").getAsString();
    // A missing "image" key and a JSON null both give an empty suffix; any other value must be a
    // primitive.
    final String urlSuffix = object.has("image") && object.get("image") != JsonNull.INSTANCE
       ? object.getAsJsonPrimitive("image").getAsString()
       : "";
    Date updatedAt;
    if (object.has("updated_at")) {
      final String dateStr = object.getAsJsonPrimitive("updated_at").getAsString();

      // Expects date, time to the second, then a zone name; the UTC zone only covers text that
      // carries no zone of its own.
      SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
      parser.setTimeZone(TimeZone.getTimeZone("UTC"));

      try {
        updatedAt = parser.parse(dateStr);
      } catch (ParseException e) {
        // Parse errors are printed and swallowed, and the epoch stands in as the update time.
        updatedAt = new Date(0);
        e.printStackTrace();
      }
    } else {
      updatedAt = new Date(0);
    }

    // Missing id, slug or index is not caught here, so Gson's own exception reaches the caller
    // unwrapped.
    final int          index     = object.getAsJsonPrimitive("index").getAsInt();

    return new MetaSign(id, metaSlug, urlSuffix, updatedAt, index);
  }
}

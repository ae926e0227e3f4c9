/*
 * Gson deserializer that turns one payload into an array of Voice objects, giving each voice the
 * payload's locale. Per voice, id, name, local name and store id are required, while both audio
 * URLs default to empty strings and the update time defaults to the epoch. Any failure, including
 * a date that cannot be parsed, fails the whole array.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import ru.selmemex.android.model.api.Voice;

public class VoiceArrayDeserializer implements JsonDeserializer<Voice[]> {
  @Override
  public Voice[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    return deserializeVoices(json, typeOfT, context);
  }

  public Voice[] deserializeVoices(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    final List<Voice> voices = new ArrayList<>();

    try {
      final JsonObject payload = json.getAsJsonObject();
      // The same locale value goes to every voice in the array.
      final String     dir     = payload.getAsJsonPrimitive("locale").getAsString();

      // An empty "voices" array gives an empty result; a missing one throws and is wrapped below.
      JsonArray voicesArray = payload.getAsJsonArray("voices");
      for (JsonElement el : voicesArray) {
        final JsonObject fields    = el.getAsJsonObject();
        final int        id        = fields.getAsJsonPrimitive("id").getAsInt();
        final String     name      = fields.getAsJsonPrimitive("name").getAsString();
        final String     localName = fields.getAsJsonPrimitive("local_name").getAsString();
        final String     oggUrl    = fields.has("ogg_url")
           ? fields.getAsJsonPrimitive("ogg_url").getAsString()
           : "";
        final String     welcome   = fields.has("ogg_welcome")
           ? fields.getAsJsonPrimitive("ogg_welcome").getAsString()
           : "";
        final String     marketId  = fields.getAsJsonPrimitive("play_market_id").getAsString();
        final Date       updatedAt;

        if (fields.has("updated_at")) {
          final String dateStr = fields.getAsJsonPrimitive("updated_at").getAsString();

          SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
          parser.setTimeZone(TimeZone.getTimeZone("UTC"));

          // Unlike the MetaSign and Neuron deserializers, a ParseException is not handled here and
          // reaches the outer catch, so one bad date rejects every voice.
          updatedAt = parser.parse(dateStr);
        } else {
          updatedAt = new Date(0);
        }

        voices.add(new Voice(id, dir, name, localName, oggUrl, welcome, marketId, updatedAt));
      }

      return voices.toArray(new Voice[voices.size()]);
    } catch (Exception e) {
      // The message carries the whole payload, not just the voice element that failed.
      throw new JsonParseException("Unparseble voice: \"" + json.toString(), e);
    }
  }
}

/*
 * A Gson serializer and deserializer pair over the keys name, audioLen, duration and audio.
 * serialize reads the sample's getters. deserialize passes audioLen and duration to the
 * constructor, then sets the name and the decoded audio list.
 */
package norvivex.modules.player_video.data.sample;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import norvivex.modules.multimedia.data.sample.MediaSample;

/**
 * Writes a sample as its name, length, duration and audio packets (base64); what only lives
 * while it plays (state, callbacks, analysis) is left out.
 */
public class MediaSampleSerializer implements JsonSerializer<MediaSample>, JsonDeserializer<MediaSample> {

  @Override
  public JsonElement serialize(MediaSample sample, Type type, JsonSerializationContext context) {
    JsonObject json = new JsonObject();
    json.addProperty("name", sample.getName());
    json.addProperty("audioLen", sample.getAudioLen());
    // The millisecond value from getTime, which deserialize hands back to the constructor.
    json.addProperty("duration", sample.getDuration().getTime());
    JsonArray audio = new JsonArray();
    // A null audio list is written as an empty array, so it reads back as an empty list, not null.
    if (sample.getAudio() != null) {
      for (byte[] packet : sample.getAudio()) {
        audio.add(Base64.getEncoder().encodeToString(packet));
      }
    }
    json.add("audio", audio);
    return json;
  }

  @Override
  public MediaSample deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
    JsonObject json = element.getAsJsonObject();
    MediaSample sample = new MediaSample(json.get("audioLen").getAsLong(), json.get("duration").getAsLong());
    // name is optional on read; when the key is absent, the sample keeps the name its constructor
    // gave.
    if (json.has("name")) {
      sample.setName(json.get("name").getAsString());
    }
    List<byte[]> audio = new ArrayList<>();
    // audio must be present, because getAsJsonArray gives null for a missing key and the loop then
    // throws.
    for (JsonElement packet : json.getAsJsonArray("audio")) {
      audio.add(Base64.getDecoder().decode(packet.getAsString()));
    }
    sample.setAudio(audio);
    return sample;
  }
}

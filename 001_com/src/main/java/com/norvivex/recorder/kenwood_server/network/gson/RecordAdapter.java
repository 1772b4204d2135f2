/*
 * Turns one JSON object from the recorder server into a Record by copying each known key into the
 * matching setter. Absent keys are skipped, so those fields keep whatever a new Record starts
 * with, and keys it does not know are ignored.
 */
package com.norvivex.recorder.kenwood_server.network.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.norvivex.recorder.kenwood_server.model.Record;
import com.norvivex.recorder.kenwood_server.model.RecordStatus;

import java.lang.reflect.Type;

public class RecordAdapter implements JsonDeserializer<Record> {
	@Override
	public Record deserialize(JsonElement json, Type type, JsonDeserializationContext deserializationContext) throws JsonParseException {
		final Record result = new Record();
		// The element must be a JSON object; any other JSON type fails this cast with a
		// ClassCastException rather than a JsonParseException.
		final JsonObject jsonObject = (JsonObject) json;
		if (jsonObject.has("id"))
			result.setId(jsonObject.getAsJsonPrimitive("id").getAsInt());
		if (jsonObject.has("source_id"))
			result.setSourceId(jsonObject.getAsJsonPrimitive("source_id").getAsInt());
		if (jsonObject.has("destination_id"))
			result.setDestinationId(jsonObject.getAsJsonPrimitive("destination_id").getAsInt());
		if (jsonObject.has("call_type"))
			result.setCallType(jsonObject.getAsJsonPrimitive("call_type").getAsInt());
		if (jsonObject.has("emergency"))
			result.setEmergency(jsonObject.getAsJsonPrimitive("emergency").getAsInt() == 1);
		if (jsonObject.has("update_time"))
			result.setUpdateTime(jsonObject.getAsJsonPrimitive("update_time").getAsString());
		if (jsonObject.has("begin_time"))
			result.setBeginTime(jsonObject.getAsJsonPrimitive("begin_time").getAsLong());
		if (jsonObject.has("end_time"))
			result.setEndTime(jsonObject.getAsJsonPrimitive("end_time").getAsLong());
		if (jsonObject.has("duration"))
			result.setDuration(jsonObject.getAsJsonPrimitive("duration").getAsLong());
		if (jsonObject.has("status"))
			result.setStatus(RecordStatus.getStatus(jsonObject.getAsJsonPrimitive("status").getAsString()));
		return result;
	}
}

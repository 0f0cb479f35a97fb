package fr.talrira.core.json.requests;

import org.json.JSONObject;

/** Reads a reply. A RuntimeException thrown here makes the request fail. */
public interface JSONParser<T> {
	T parse(JSONObject json, int responseCode);
}

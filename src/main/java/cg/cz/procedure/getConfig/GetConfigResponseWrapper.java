/*
 * Reads one AIS reply to the get-config call: its responseCode and optional reader array, turned
 * into ReaderConfiguration objects tagged with the AIS database id. It can also build a minimal
 * reply holding only a code, used for error responses.
 */
package cg.cz.procedure.getConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetConfigResponseWrapper {

	private final JSONObject g2resultJson; // CG G2 JSON result object

	public GetConfigResponseWrapper(JSONObject g2resultJson) {
		this.g2resultJson = g2resultJson;

	}

	/**
	 * Example: "500" gives {responseCode:"500"}, which has no readers and yields code 500 with
	 * empty data in buildNeklepatResponse.
	 */
	public static JSONObject buildEmptyG2resultJson(String responseCode) {
		JSONObject result = new JSONObject();
		result.put("responseCode", responseCode);
		return result;
	}

	public ReaderConfiguration[] GetConfiguredReaders(String dbid) {
		List<ReaderConfiguration> readers = new ArrayList<ReaderConfiguration>();
		if (g2resultJson.has("reader")) {
			JSONArray readersJSONArray = g2resultJson.getJSONArray("reader");

			for (Object reader : readersJSONArray) {
				JSONObject readerJSONObject = (JSONObject) reader;
				ReaderConfiguration readerConfiguration = new ReaderConfiguration(readerJSONObject, dbid);
				readers.add(readerConfiguration);

			}
		}
		ReaderConfiguration[] result = readers.toArray(new ReaderConfiguration[readers.size()]);
		return result;
	}

	public JSONObject buildNeklepatResponse() {
		JSONObject dataObject = new JSONObject();

		JSONObject result = new JSONObject();
		result.put("method", "getConfigResponse");
		result.put("data", dataObject);
		result.put("code", getResponseCode());

		return result;
	}

	public boolean isRequestProcessed() {
		// A missing or non-numeric responseCode throws from getResponseCode rather than making
		// this false.
		boolean result = getResponseCode() != null;
		return result;
	}

	public Integer getResponseCode() {
		String responseCode = g2resultJson.getString("responseCode");
		Integer result = Integer.parseInt(responseCode);
		return result;
	}

}

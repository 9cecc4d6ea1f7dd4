/*
 * Merges reader configurations from several AIS replies into one map keyed by reader MAC and
 * serializes them as the get-config response. ApplyG2Result is called once per accepting AIS, then
 * BuildNeklepatResponse and GetConfigurations read the same map. Reader order in the output
 * follows HashMap iteration, not the order in which AIS replied.
 */
package cg.cz.procedure.getConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReaderConfigurationCatalog {

	Map<String, ReaderConfiguration> configuredReaders = new HashMap<>();

	public void ApplyG2Result(String dbid, GetConfigResponseWrapper g2result) {
		// the first AIS that reports a reader keeps it
		for (ReaderConfiguration readerConfiguration : g2result.GetConfiguredReaders(dbid)) {
			if (!configuredReaders.containsKey(readerConfiguration.getReaderMacAddress())) {
				configuredReaders.put(readerConfiguration.getReaderMacAddress(), readerConfiguration);
			}
		}
	}

	/**
	 * Example: two readers gathered give code 200 with both in data.reader; none gives 500 with an
	 * empty array, even if every AIS answered.
	 */
	public JSONObject BuildNeklepatResponse() {
		JSONObject data = new JSONObject();
		data.put("reader", GenerateReaderJSONArray());

		JSONObject result = new JSONObject();
		result.put("method", "getConfigResponse");
		Integer statusCode;
		if(configuredReaders.size()>0)
		{
		statusCode = 200;
		}
		else
		{
		statusCode = 500;
		}
		result.put("code", statusCode);
		result.put("data", data);
		return result;
	}

	private JSONArray GenerateReaderJSONArray() {
		JSONArray result = new JSONArray();
		for (ReaderConfiguration readerConfiguration : configuredReaders.values()) {
			JSONObject reader = BuildReaderConfigurationJSONObject(readerConfiguration);
			result.put(reader);
		}
		return result;
	}

	private JSONObject BuildReaderConfigurationJSONObject(ReaderConfiguration readerConfiguration) {
		JSONArray buttonJSONArray = new JSONArray();
		for (ReaderButton readerButton : readerConfiguration.getReaderButtons()) {
			JSONObject button = BuildReaderConfigurationButtonJSONObject(readerButton);
			buttonJSONArray.put(button);
		}
		JSONObject result = new JSONObject();
		// The reply's mac field is emitted under the key id.
		result.put("id", readerConfiguration.getReaderMacAddress());
		result.put("name", readerConfiguration.getReaderName());
		result.put("button", buttonJSONArray);
		return result;
	}
	
	/**
	 * Example: a button with id "1", caption "Open" and no typeid becomes {id:"1",caption:"Open"};
	 * a typeid of "2" adds type_id:"2".
	 */
	private JSONObject BuildReaderConfigurationButtonJSONObject(ReaderButton button) {
		JSONObject result = new JSONObject();
		result.put("id", button.getId());
		// optString yields "" for a missing type id
		if(button.getTypeId()!=null && !button.getTypeId().isEmpty())
		{
		result.put("type_id", button.getTypeId());
		}
		result.put("caption", button.getCaption());
		return result;
	}

	
	/**
	 * Returns a new array of the kept configurations, one per MAC.
	 */
	public ReaderConfiguration[] GetConfigurations() {
		ReaderConfiguration[] result = configuredReaders.values().toArray(new ReaderConfiguration[configuredReaders.size()]);
		return result;
	}

}

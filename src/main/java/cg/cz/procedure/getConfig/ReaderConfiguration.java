/*
 * Wraps one reader entry from an AIS reply together with the database id it came from. The MAC and
 * name are read on each call and throw when missing; buttons come from an optional button array,
 * giving an empty array when absent. Each array element must be a JSON object, otherwise the cast
 * fails.
 */
package cg.cz.procedure.getConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReaderConfiguration {

	JSONObject readerJSONObject;
	String dbid;

	public ReaderConfiguration(JSONObject readerJSONObject, String dbid) {
		this.readerJSONObject = readerJSONObject;
		this.dbid = dbid;

	}

	public String getReaderMacAddress() {
		return readerJSONObject.getString("mac");
	}

	public String getReaderName() {
		return readerJSONObject.getString("name");
	}

	public ReaderButton[] getReaderButtons() {
		List<ReaderButton> buttons = new ArrayList<ReaderButton>();
		if (readerJSONObject.has("button")) {
			JSONArray buttonsJSONArray = readerJSONObject.getJSONArray("button");
			for (Object button : buttonsJSONArray) {
				JSONObject buttonJSONObject = (JSONObject) button;
				ReaderButton buttonConfiguration = new ReaderButton(buttonJSONObject);
				buttons.add(buttonConfiguration);
			}
		}
		ReaderButton[] result = buttons.toArray(new ReaderButton[buttons.size()]);
		return result;
	}

	public String getDbid() {
		return dbid;
	}

}

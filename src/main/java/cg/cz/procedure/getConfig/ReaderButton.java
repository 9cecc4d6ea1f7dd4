/*
 * Read-only view of one reader button JSON: id and caption are required and throw when absent,
 * while typeid is optional.
 */
package cg.cz.procedure.getConfig;

import org.json.JSONObject;

public class ReaderButton {

	JSONObject buttonJSONObject;

	public ReaderButton(JSONObject buttonJSONObject) {
		this.buttonJSONObject = buttonJSONObject;

	}

	public String getId() {
		String result = buttonJSONObject.getString("id");
		return result;
	   }

	public String getTypeId() {
		String result = buttonJSONObject.optString("typeid");
		return result;
	}

	public String getCaption() {
		String result = buttonJSONObject.getString("caption");
		return result;
	}

}

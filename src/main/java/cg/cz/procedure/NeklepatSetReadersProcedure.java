/*
 * Reports each reader id listed under data.reader of a set-readers request to the server, then
 * returns a fixed success JSON, even when server is null and nothing is parsed.
 */
package cg.cz.procedure;

import org.json.JSONArray;
import org.json.JSONObject;

public class NeklepatSetReadersProcedure {
	
	public String Process(String setReadersRequestText, INeklepatServer server)
	{
		if (server != null) {
			JSONObject setReadersRequest = new JSONObject(setReadersRequestText);
			JSONObject data = setReadersRequest.getJSONObject("data");
			// The reader array is optional, but data and each entry's id are read with getters
			// that throw when missing.
			JSONArray readers =data.optJSONArray("reader");
			if(readers!=null)
			{
				for (int i = 0; i < readers.length(); i++) {
				    JSONObject reader = readers.getJSONObject(i);
				    String mac=reader.getString("id");
				    server.UpdateReader(mac, "setReaders");
				}
			}
		} 
		String result = "{\"method\":\"setReadersResponse\",\"data\":\"ok\",\"code\":200}";
		return result;
	}

}

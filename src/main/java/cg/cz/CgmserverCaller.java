/*
 * Builds request URLs for a G2 server core on port 12382 and calls it through the injected
 * IHttpServer, parsing each reply as JSON. Invoke wraps a database id, a function name and an
 * input object into one JSON body sent by POST. GetAisListDBIDs fetches the AIS list by GET and
 * pulls the dbid out of each entry. The only state kept is the server name and the HTTP
 * abstraction.
 */
package cg.cz;

import java.io.IOException;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CgmserverCaller {
    String serverName;
    private IHttpServer httpServer;

    public CgmserverCaller(String serverName, IHttpServer httpServer) {
        this.serverName = serverName;
        this.httpServer = httpServer;
    }

    /**
     * A null serverName falls back to the loopback host; otherwise the name is used as the host
     * unchanged. For example, host "srv" with command "G2Invoke" gives a URL on port 12382 whose
     * path ends in servercore/G2/G2Invoke.
     */
    private static String getUrlAddress(String serverName, String command) {
        String url;
        if (serverName == null) {
            url = "http://127.0.0.1:12382/servercore/G2/";
        } else {
            url = "http://" + serverName + ":12382/servercore/G2/";
        }
        url += command;
        return url;
    }

    /**
     * Parses the GET reply directly as a JSON object, so a reply that is not a JSON object makes
     * the org.json constructor throw.
     */
    public JSONObject GetAisListObject() throws IOException {
        String url = getUrlAddress(this.serverName, "GetAisList");
        String outputData = httpServer.executeGet(url);
        JSONObject resultJson = new JSONObject(outputData);
        return resultJson;
    }

    /**
     * The POST body has the shape {dbid, func, input}. A null reply from executePost yields a null
     * result rather than a parse error, so callers must check for null.
     */
    public JSONObject Invoke(String dbid, String g2Func, JSONObject inputJson) throws IOException {
        JSONObject callJson = new JSONObject();
        callJson.put("dbid", dbid);
        callJson.put("func", g2Func);
        callJson.put("input", inputJson);

        String url = CgmserverCaller.getUrlAddress(this.serverName, "G2Invoke");
        String inputData = callJson.toString();
        String outputData = httpServer.executePost(url, inputData);
        JSONObject resultJson;
        if (outputData != null) {
            resultJson = new JSONObject(outputData);
        } else {
            resultJson = null;
        }
        return resultJson;
    }

    /**
     * Expects the reply to hold an "aisinfos" array whose elements each have a string "dbid". Ids
     * keep the array order, and an empty array gives an empty result. A missing key makes the
     * org.json getters throw.
     */
    public String[] GetAisListDBIDs() throws IOException {
        LinkedList<String> dbids = new LinkedList<>();

        JSONObject aisListObject = this.GetAisListObject();
        JSONArray aisArray = aisListObject.getJSONArray("aisinfos");
        for (int i = 0; i < aisArray.length(); i++) {
            JSONObject aisObject = aisArray.getJSONObject(i);
            String dbid = aisObject.getString("dbid");
            dbids.add(dbid);
        }
        String[] result = dbids.toArray(new String[dbids.size()]);
        return result;
    }
}

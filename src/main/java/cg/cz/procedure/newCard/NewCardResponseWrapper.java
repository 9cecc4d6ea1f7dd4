/*
 * Wraps a result object that carries a string responseCode and turns it into a newCardResponse
 * message echoing the request's card oid. buildEmptyG2resultJson makes a minimal result holding
 * only a code, and getResponseCode parses that string to an integer for the reply.
 */
package cg.cz.procedure.newCard;

import org.json.JSONObject;

public class NewCardResponseWrapper {
  private final JSONObject g2resultJson;

  public NewCardResponseWrapper(JSONObject g2resultJson) {
    this.g2resultJson = g2resultJson;
  }

  public static JSONObject buildEmptyG2resultJson(String responseCode) {
    JSONObject result = new JSONObject();
    result.put("responseCode", responseCode);
    return result;
  }

  /**
   * The oid is written under both id and oid; a null request leaves card empty, but method, data
   * and code are still sent.
   */
  public JSONObject buildNeklepatResponse(INewCardRequest w) {
    JSONObject cardObject = new JSONObject();
    
    if (w != null) {
      cardObject.put("id", w.getCardOid());
      cardObject.put("oid", w.getCardOid());
    }  

    JSONObject dataObject = new JSONObject();
    dataObject.put("card", cardObject);
    
    JSONObject result = new JSONObject();
    result.put("method", "newCardResponse");
    result.put("data", dataObject);
    result.put("code", this.getResponseCode());
    
    return result;
  }

  public boolean isRequestProcessed() {
    boolean result = this.getResponseCode() != null;
    return result;
  }

  /**
   * Throws JSONException if responseCode is missing and NumberFormatException if it is not a
   * decimal integer, e.g. "200" gives 200.
   */
  public Integer getResponseCode() {
    String responseCode = g2resultJson.getString("responseCode");
    Integer result = Integer.parseInt(responseCode);
    return result;
  }
}

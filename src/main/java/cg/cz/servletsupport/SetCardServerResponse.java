/*
 * Wraps the JSON reply to a set-card request, a success flag with an optional message, and
 * serialises it for sending.
 */
package cg.cz.servletsupport;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class SetCardServerResponse implements IServerRequest {
  private final JSONObject obj;

  public SetCardServerResponse(JSONObject obj) {
    this.obj = obj;
  }

  /**
   * optString and optBoolean give an empty string and false when the key is absent.
   */
  public String getMessage() {
    String result = obj.optString("message");
    return result;
  }
  
  public boolean getSuccess() {
    boolean result = obj.optBoolean("success");
    return result;
  }
  
  /**
   * UTF-8 keeps the non-ASCII characters of the builder's messages intact.
   */
  public byte[] toByteArray() {
    byte[] result = obj.toString().getBytes(StandardCharsets.UTF_8);
    return result;
  }
}

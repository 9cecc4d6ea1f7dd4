/*
 * Decides the outcome of a set-card request and collects it in one JSON object, which toObject
 * hands to SetCardServerResponse. build compares the server's current card with the request's
 * original snapshot, then the new version with that snapshot. applyProcessResult can afterwards
 * turn the result into a failure based on the code returned by a later processing step.
 */
package cg.cz.servletsupport;

import cg.cz.support.JsonComparer;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetCardServerResponseBuilder {
  private static final Logger log = LoggerFactory.getLogger(SetCardServerResponseBuilder.class);
  /**
   * Changed by the setters; each call overwrites success and, where a message is given, message.
   */
  private final JSONObject result = new JSONObject();

  /**
   * A null server card fails. A server card that differs from the snapshot fails. A new card equal
   * to the snapshot still succeeds, but with a message; any other new card succeeds without one.
   * Any exception, including one from the comparisons, becomes a failure naming its class and
   * message.
   */
  public static SetCardServerResponseBuilder build(SetCardServerRequest setCardServerRequest, JSONObject originalCardJson)  {
    SetCardServerResponseBuilder result = new SetCardServerResponseBuilder();
    try {
      if (originalCardJson != null) {
        log.debug(String.format("originalCardJson|%s", originalCardJson));
        JSONObject originalFromRequest = setCardServerRequest.getOriginalCard();

        JSONObject newCardFromRequest = setCardServerRequest.getNewCard();
        
        if (JsonComparer.equals(originalCardJson, originalFromRequest)) {
          if (!JsonComparer.equals(newCardFromRequest, originalFromRequest)) {
            log.debug(String.format("newCardFromRequest|%s", newCardFromRequest));
            result.setSuccess();
          } else {
            result.setSuccess("Není přítomna žádná změna.");
            log.error(String.format("Není přítomna žádná změna."));
          }
        } else {
          result.setFailure("Karta se v průběhu editace na serveru změnila.");
          log.error(String.format("Karta se v průběhu editace na serveru změnila."));
        }
      } else {
        result.setFailure("Nenalezena požadovaná karta.");
        log.error(String.format("Nenalezena požadovaná karta."));
      }
    } catch (Exception e) {
      log.error(String.format("Selhal setCardJson|%s", e.getMessage()));
      e.printStackTrace();
      result.setFailure(String.format("%s: %s", e.getClass().toString(), e.getMessage()));
    }
    return result;
  }

  /**
   * The builder's own object is passed, not a copy, so setters called later still show in the
   * response.
   */
  public SetCardServerResponse toObject() {
    return new SetCardServerResponse(result);
  }

  public void applyProcessResult(String processResult) {
    // Expects JSON with an integer code. For example, {"code":500} turns the result into a failure
    // citing 500, while 200 leaves it as it was. A missing or non-numeric code throws
    // JSONException.
    int code = new JSONObject(processResult).getInt("code");
    if (code != 200) {
      setFailure(String.format("AIS kartu nepřijal, kód %d.", code));
      log.error(String.format("AIS kartu nepřijal, kód %d.", code));
    }
  }

  public void setFailure(String message) {
    result.put("message", message);
    result.put("success", false);
  }

  /**
   * Leaves any earlier message in place.
   */
  public void setSuccess() {
    result.put("success", true);
  }
  
  public void setSuccess(String message) {
    result.put("message", message);
    result.put("success", true);
  }
}

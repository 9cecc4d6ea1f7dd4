/*
 * Reads fields out of a new-card JSON message whose payload sits under data, in nested card,
 * visit, reader and image objects, and reshapes it for later steps. Every getter walks down from
 * the root on each call, so nothing is cached and the wrapped object is the only state.
 * buildG2InputJson flattens those getters into one camelCase object. The dump methods write the
 * raw message or the decoded image to timestamped files, and write streams the raw JSON unchanged.
 * Getters using getString or getInt throw JSONException when a key is missing, while those using
 * optString or has return an empty string or null instead.
 */
package cg.cz.procedure.newCard;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;

import org.json.JSONObject;

public class NewCardRequestWrapper implements INewCardRequest {
  /**
   * The wrapped message; every getter reads it in place, and write and dumpNewCard output it as
   * is.
   */
  JSONObject obj;

  public NewCardRequestWrapper(JSONObject message) {
    obj = message;
  }

  @Override
  public String getCardOid() {
    String result = obj.getJSONObject("data").getJSONObject("card").getString("oid");
    return result;
  }

  public String getCardFirstName() {
    String result = obj.getJSONObject("data").getJSONObject("card").getString("first_name");
    return result;
  }

  public String getCardSurname() {
    String result = obj.getJSONObject("data").getJSONObject("card").getString("surname");
    return result;
  }

  public String getCardBirthdate() {
    String result = obj.getJSONObject("data").getJSONObject("card").getString("birthdate");
    return result;
  }

  public String getCardInsNumber() {
    String result = obj.getJSONObject("data").getJSONObject("card").getString("ins_number");
    return result;
  }

  public String getCardInsCode() {
    String result = obj.getJSONObject("data").getJSONObject("card").getString("ins_code");
    return result;
  }

  public String getCardEhic() {
    String result = obj.getJSONObject("data").getJSONObject("card").getString("ehic");
    return result;
  }

  /**
   * Unlike the other card fields this uses optString, so a missing number yields an empty string
   * rather than an exception.
   */
  public String getNumber() {
    String result = obj.getJSONObject("data").getJSONObject("card").optString("number");
    return result;
  }

  public String getCardValidity() {
    String result = obj.getJSONObject("data").getJSONObject("card").getString("validity");
    return result;
  }

  public String getVisitTypeId() {
    String result = obj.getJSONObject("data").getJSONObject("visit").getString("type_id");
    return result;
  }

  /**
   * The has check makes button_id optional: an absent key gives null instead of the JSONException
   * getString would throw. getVisitButton and getVisitType follow the same pattern.
   */
  public String getVisitButtonId() {
    String result = null;
    JSONObject visit = obj.getJSONObject("data").getJSONObject("visit");
    if (visit.has("button_id")) {
      result = visit.getString("button_id");
    }
    return result;
  }

  public String getVisitButton() {
    String result = null;
    JSONObject visit = obj.getJSONObject("data").getJSONObject("visit");
    if (visit.has("button")) {
      result = visit.getString("button");
    }
    return result;
  }

  public String getVisitType() {
    String result = null;
    JSONObject visit = obj.getJSONObject("data").getJSONObject("visit");
    if (visit.has("type")) {
      result = visit.getString("type");
    }
    return result;
  }

  public String getVisitTime() {
    String result = obj.getJSONObject("data").getJSONObject("visit").getString("time");
    return result;
  }

  public String getReaderId() {
    String result = obj.getJSONObject("data").getJSONObject("reader").getString("id");
    return result;
  }

  public int getImageShift() {
    int result = obj.getJSONObject("data").getJSONObject("image").getInt("shift");
    return result;
  }

  public String getImageJpgBase64() {
    String jpgB64 = obj.getJSONObject("data").getJSONObject("image").getString("jpg");
    return jpgB64;
  }

  /**
   * Read from the message root, not from data; optString returns an empty string when the flag is
   * absent.
   */
  public String getIsCardUpdated() {
    String result = obj.optString("updated");
    return result;
  }

  /**
   * Formatted as yyyyMMddHHmmss, so it is 14 digits that sort in time order; it prefixes the dump
   * file names so that repeated dumps of one card get distinct names.
   */
  public String getTime() {
    String time = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
    return time;
  }

  public void dumpNewCard() {
    BufferedWriter writer = null;
    try {
      // The file name is timestamp, dash, card oid and .json. Any exception, including a name
      // rejected by dumpFileName, is printed and the dump is skipped rather than thrown to the
      // caller.
      String timeLog = "c:\\a\\neklepat\\" + dumpFileName(getTime() + "-"+ getCardOid() + ".json");
      File logFile = new File(timeLog);
      System.out.println(logFile.getCanonicalPath());
      writer = new BufferedWriter(new FileWriter(logFile));
      writer.write(obj.toString());

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        writer.close();
      } catch (Exception e) {
      }
    }
  }

  public void dumpNewCardImage() {
    FileOutputStream writer = null;
    try {
      String timeLog = "c:\\a\\neklepat\\" + dumpFileName(getTime() + "-"+ getCardOid() + ".jpg");
      File logFile = new File(timeLog);
      System.out.println(logFile.getCanonicalPath());
      writer = new FileOutputStream(logFile);
      byte[] jpg = Base64.getDecoder().decode(getImageJpgBase64());
      writer.write(jpg);

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        writer.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Rejects any name containing a forward or backward slash, so an oid cannot place the file
   * outside the dump directory; the dump methods catch the IllegalArgumentException.
   */
  private static String dumpFileName(String name) {
    if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
      throw new IllegalArgumentException("Invalid dump file name: " + name);
    }
    return name;
  }

  /**
   * Flattens the nested message into one object with camelCase keys, e.g. data.card.ins_code
   * becomes cardInsCode and data.reader.id becomes readerId.
   */
  public JSONObject buildG2InputJson() {
    JSONObject result = new JSONObject();

    result.put("cardOid", this.getCardOid());
    result.put("cardFirstName", this.getCardFirstName());
    result.put("cardSurname", this.getCardSurname());
    result.put("cardBirthdate", this.getCardBirthdate());
    result.put("cardInsNumber", this.getCardInsNumber());
    result.put("cardInsCode", this.getCardInsCode());
    result.put("cardEhic", this.getCardEhic());
    if (this.getNumber() != null) {
      result.put("cardNumber", this.getNumber());
    }
    result.put("cardValidity", this.getCardValidity());

    String visitTypeId = this.getVisitTypeId();
    if (visitTypeId != null) {
      result.put("visitTypeId", visitTypeId);
    }
    String visitButtonId = this.getVisitButtonId();
    if (visitButtonId != null) {
      result.put("visitButtonId", visitButtonId);
    }
    String visitButton = this.getVisitButton();
    if (visitButton != null) {
      result.put("visitButton", visitButton);
    }

    // org.json's put removes the key for a null value, so visitType is left out when the visit has
    // no type.
    result.put("visitType", this.getVisitType());
    result.put("visitTime", this.getVisitTime());

    result.put("readerId", this.getReaderId());
    // Stored as text, e.g. a shift of 3 becomes "3".
    result.put("imageShift", String.valueOf(this.getImageShift()));

    // Only a non-empty updated flag is copied; an absent flag comes back from optString as an
    // empty string and is skipped.
    if (this.getIsCardUpdated() != null && this.getIsCardUpdated().length() > 0) {
      result.put("updated", this.getIsCardUpdated());
    }

    return result;
  }

  /**
   * Streams the original nested message, not the flattened G2 form.
   */
  public void write(Writer writer) {
    obj.write(writer);
  }
  
  /**
   * Decodes the image into raw JPEG bytes; malformed Base64 makes the decoder throw
   * IllegalArgumentException.
   */
  public byte[] getImageJpgBlob() {
    byte[] result = Base64.getDecoder().decode(this.getImageJpgBase64());
    return result;    
  }
}

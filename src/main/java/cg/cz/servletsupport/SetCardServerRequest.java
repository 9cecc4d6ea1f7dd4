/*
 * Holds an edit of an existing card: the card id plus a JSON body with an original snapshot and a
 * new version. getNeklepatNewCardRequest reads the new version through NewCardRequestWrapper and
 * builds a fresh newCard message from it, so the new object must have the data, card, visit,
 * reader and image layout that wrapper reads. SetCardServerResponseBuilder compares the original
 * snapshot with the server's current card to detect changes made in the meantime.
 */
package cg.cz.servletsupport;

import cg.cz.procedure.newCard.NewCardRequestWrapper;

import org.json.JSONObject;

public class SetCardServerRequest implements IServerRequest {
  private final String cardId;
  private final JSONObject obj;
  
  public SetCardServerRequest(String cardId, JSONObject obj) {
    this.cardId = cardId;
    this.obj = obj;
  }        

  public String getCardId() {
    return cardId;
  }

  /**
   * optJSONObject gives null when original is absent or is not an object; getNewCard behaves the
   * same for new.
   */
  public JSONObject getOriginalCard() {
    JSONObject result = obj.optJSONObject("original");
    return result;
  }

  public JSONObject getNewCard() {
    JSONObject result = obj.optJSONObject("new");
    return result;
  }

  /**
   * Rebuilds the message from the named fields only, so any other keys in the new card are
   * dropped; a missing new object makes the first wrapper getter throw.
   */
  public JSONObject getNeklepatNewCardRequest() {
    NewCardRequestWrapper newCardRequestWrapper = new NewCardRequestWrapper(this.getNewCard());    
    
    JSONObject result = new JSONObject();
    
    JSONObject card = new JSONObject();
    card.put("oid", newCardRequestWrapper.getCardOid());
    card.put("first_name", newCardRequestWrapper.getCardFirstName());
    card.put("surname", newCardRequestWrapper.getCardSurname());
    card.put("birthdate", newCardRequestWrapper.getCardBirthdate());
    card.put("ins_number", newCardRequestWrapper.getCardInsNumber());
    card.put("ins_code", newCardRequestWrapper.getCardInsCode());
    card.put("ehic", newCardRequestWrapper.getCardEhic());
    // getNumber uses optString, so a missing number is written as an empty string.
    card.put("number", newCardRequestWrapper.getNumber());
    card.put("validity", newCardRequestWrapper.getCardValidity());            

    JSONObject data = new JSONObject();
    data.put("card", card);

    JSONObject visit = new JSONObject();
    if (newCardRequestWrapper.getVisitTypeId() != null) {
      visit.put("type_id", newCardRequestWrapper.getVisitTypeId());
    }
    if (newCardRequestWrapper.getVisitButtonId() != null) {
      visit.put("button_id", newCardRequestWrapper.getVisitButtonId());          
    }
    if (newCardRequestWrapper.getVisitButton() != null) {
      visit.put("button", newCardRequestWrapper.getVisitButton());          
    }
    if (newCardRequestWrapper.getVisitType() != null) {
      visit.put("type", newCardRequestWrapper.getVisitType());          
    }
    visit.put("time", newCardRequestWrapper.getVisitTime());
    
    data.put("visit", visit);

    JSONObject reader = new JSONObject();
    reader.put("id", newCardRequestWrapper.getReaderId());
    data.put("reader", reader);

    JSONObject image = new JSONObject();
    // The shift stays an int here; buildG2InputJson later turns it into text.
    image.put("shift", newCardRequestWrapper.getImageShift());
    image.put("jpg", newCardRequestWrapper.getImageJpgBase64());
    data.put("image", image);


    result.put("method", "newCard");
    // Marks the message as an update; buildG2InputJson copies this non-empty flag into its updated
    // key.
    result.put("updated", "1");
    result.put("data", data);        

    
    return  result;
  }

}

/*
 * Holds the card id that ServerDispatcher cuts from a /getImage request URI.
 */
package cg.cz.servletsupport;

public class GetImageServerRequest implements IServerRequest {
  String cardId;
  public GetImageServerRequest(String cardId) {
    this.cardId = cardId;
  }
  
  public String getCardId() {
    return cardId;
  }
}

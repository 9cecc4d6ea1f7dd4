/*
 * Holds the card id that ServerDispatcher cuts from a /getCard request URI.
 */
package cg.cz.servletsupport;

public class GetCardServerRequest implements IServerRequest {
  String cardId;
  public GetCardServerRequest(String cardId) {
    this.cardId = cardId;
  }
  
  public String getCardId() {
    return cardId;
  }
}

/*
 * Exposes the card oid of a new-card request, the one value that response building reads.
 */
package cg.cz.procedure.newCard;

public interface INewCardRequest {
  String getCardOid();
}

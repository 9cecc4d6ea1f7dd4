/*
 * Extends the reader callback with storing a new-card request and finding which AIS database id a
 * reader MAC is configured in; null means none.
 */
package cg.cz.procedure;

import cg.cz.procedure.newCard.NewCardRequestWrapper;

import java.io.IOException;

public interface INeklepatServerWithLookupAndDatabase extends INeklepatServer{

	 String LookupDbid(String macAddress);

	public enum SetCardResult {
		NormalResult,
		DuplicatedNewCardRequest
	}
	 
	 SetCardResult SetCard(NewCardRequestWrapper setCardRequest) throws IOException;
	
}

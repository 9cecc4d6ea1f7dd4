/*
 * Declares the card archive contract without implementing it. A card archive reads a stored card
 * as JSON or as its JPEG image, stores cards, and tracks readers and their configuration. It is a
 * TimerTask whose run is abstract, so a timer scheduling a subclass runs whatever periodic work
 * that subclass defines.
 */
package cg.cz.database;

import cg.cz.ICardArchive;
import cg.cz.procedure.INeklepatServerWithLookupAndDatabase;
import cg.cz.procedure.getConfig.ReaderConfiguration;
import cg.cz.procedure.newCard.NewCardRequestWrapper;
import cg.cz.support.ReaderInfo;

import java.io.IOException;
import java.util.TimerTask;

import org.json.JSONObject;

public abstract class AbstractCardArchive extends TimerTask implements ICardArchive {

	public abstract byte[] getJpegImage(String cardId) throws IOException;

	public abstract JSONObject getCardJson(String cardId) throws IOException;

	public abstract void UpdateReaderConfiguration(ReaderConfiguration[] readerConfigurations);

	public abstract ReaderInfo[] GetReaders();

	public abstract String LookupDbid(String mac);

	public abstract INeklepatServerWithLookupAndDatabase.SetCardResult SetCard(NewCardRequestWrapper card)
			throws IOException;

	public abstract void UpdateReader(String mac, String readerFunction);

	@Override
	public abstract void run();

}

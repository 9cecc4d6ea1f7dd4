/*
 * Handles a new-card request: the JSON message is wrapped, stored and reported to the server if
 * one is given, then forwarded to AIS databases until one accepts it. If the server knows which
 * AIS the reader belongs to, only that database is tried; otherwise each database id from the AIS
 * list is tried in order. The first accepted reply becomes the response; when none accepts, the
 * code is 500 for a reader with a known AIS and 501 otherwise. An IOException in the outer block
 * also yields a 500 reply.
 */
package cg.cz.procedure;

import cg.cz.CgmserverCaller;
import cg.cz.IHttpServer;
import cg.cz.database.IConfig;
import cg.cz.procedure.newCard.NewCardRequestWrapper;
import cg.cz.procedure.newCard.NewCardResponseWrapper;

import java.io.IOException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NeklepatNewCardProcedure {

	private final static Logger log = LoggerFactory.getLogger(NeklepatNewCardProcedure.class);
	final String NEKLEPAT_G2_FUNC = "NeklepatNewCard";

	private final CgmserverCaller cgmserverCaller;
	/**
	 * Null when the two-argument constructor is used, which turns off the development dump.
	 */
	private final IConfig config;
	
	public NeklepatNewCardProcedure(String serverName, IHttpServer httpServer, IConfig config) {
		cgmserverCaller = new CgmserverCaller(serverName, httpServer);
		this.config=config;
	}
	
	public NeklepatNewCardProcedure(String serverName, IHttpServer httpServer) {
		cgmserverCaller = new CgmserverCaller(serverName, httpServer);
		this.config=null;
	}

	/**
	 * A null server skips storing and lookup and falls back to the full AIS list. Text that is not
	 * valid JSON throws from the JSONObject constructor, which the IOException catch does not
	 * handle.
	 */
	public String Process(String message, INeklepatServerWithLookupAndDatabase server) throws IOException {

		log.debug(String.format("+NeklepatNewCardProcedure.Process:%s", message));
		String result = null;
		NewCardRequestWrapper requestWrapper = null;
		boolean isReaderConfiguredByAis = false;
		try {
			INeklepatServerWithLookupAndDatabase.SetCardResult setCardResult = INeklepatServerWithLookupAndDatabase.SetCardResult.NormalResult;

			JSONObject obj = new JSONObject(message);
			requestWrapper = new NewCardRequestWrapper(obj);

			String[] dbids = null;

			if (server != null) {
				setCardResult = server.SetCard(requestWrapper);
				// SetCard runs before lookup; if it throws IOException, the outer catch answers
				// 500 and no AIS is called.
				server.UpdateReader(requestWrapper.getReaderId(),"newCard");

				String dbid = server.LookupDbid(requestWrapper.getReaderId());
				if (dbid != null) {
					log.debug(String.format("reader %s was configured in ais %s", requestWrapper.getReaderId(), dbid));
					// A single-element list confines the loop to the AIS that owns this reader.
					dbids = new String[] { dbid };
					isReaderConfiguredByAis = true;
				}

			} else {
				log.debug(String.format("server is NOT initialized"));
			}

			if (dbids == null) {
				log.debug(String.format("getting aislist"));
				dbids = cgmserverCaller.GetAisListDBIDs();
			}

			log.debug(String.format("aislist length:%d", dbids.length));

			for (String dbid : dbids) {
				log.debug(String.format("dbid :%s", dbid));

				try {
					JSONObject inputJson = requestWrapper.buildG2InputJson();
					log.debug(String.format("inputJson :%s", inputJson));

					// in development, the request input is dumped to the AIS as well
					if(config != null && config.isDevelopmentEnvironment())
					{
						cgmserverCaller.Invoke(dbid, "DumpIn", inputJson);
					}

					JSONObject g2resultJson = cgmserverCaller.Invoke(dbid, NEKLEPAT_G2_FUNC, inputJson);

					log.debug(String.format("g2resultJson :%s", g2resultJson));
					if (g2resultJson != null) {
						NewCardResponseWrapper g2result = new NewCardResponseWrapper(g2resultJson);

						if (g2result.isRequestProcessed()) {
							log.debug(String.format("new card ACCEPTED by dbid :%s", dbid));
							JSONObject resultJson = g2result.buildNeklepatResponse(requestWrapper);
							result = resultJson.toString();
							log.debug(String.format("result:%s", result));
							// Stops the search so later databases are not asked once one has
							// accepted.
							break;
						}
					} else {

						log.debug(String.format("NewCard call is NOT supported in AIS: %s", dbid));
					}
				} catch (Exception ex) {
					log.debug(String.format("Unexpected error during NewCard call in AIS: %s", dbid));
					ex.printStackTrace();
				}
				log.debug(String.format("-NeklepatNewCardProcedure.Process:%s", result));
			}

			if (result == null) {

				String resultStatusCode;
				// Example: a reader known to one AIS whose call threw gives 500; no lookup hit and
				// no accepting AIS gives 501.
				if (isReaderConfiguredByAis) {
					log.debug(String.format("AIS podporuje neklepat, ale volání selhalo"));
					resultStatusCode = "500";
				} else {
					log.debug(String.format("žádný AIS nepodporuje neklepat, vrátím 501 Not Implemented"));
					resultStatusCode = "501";
				}

				JSONObject g2resultJson = NewCardResponseWrapper.buildEmptyG2resultJson(resultStatusCode);
				NewCardResponseWrapper g2result = new NewCardResponseWrapper(g2resultJson);
				JSONObject resultJson = g2result.buildNeklepatResponse(requestWrapper);
				result = resultJson.toString();
			}

		} catch (IOException e) {
			log.debug(String.format("došlo k neočekávané chybě vracím 500 Internal Server Error"));
			e.printStackTrace();
			JSONObject g2resultJson = NewCardResponseWrapper.buildEmptyG2resultJson("500");
			NewCardResponseWrapper g2result = new NewCardResponseWrapper(g2resultJson);
			JSONObject resultJson = g2result.buildNeklepatResponse(requestWrapper);
			result = resultJson.toString();

		}

		return result;
	}

}

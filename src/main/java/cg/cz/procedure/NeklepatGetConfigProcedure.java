/*
 * Answers a get-config request by asking each AIS on the list from CgmserverCaller for its reader
 * configuration and merging the replies into one response. Each database id is invoked with an
 * empty JSON input; a null reply is logged as unsupported, and an exception skips only that AIS.
 * The catalog keeps the first configuration seen per reader MAC, builds the JSON answer, and hands
 * the merged set to the server when one is given. An IOException in the outer block turns into a
 * reply built from just the code 500.
 */
package cg.cz.procedure;

import cg.cz.CgmserverCaller;
import cg.cz.IHttpServer;
import cg.cz.procedure.getConfig.GetConfigResponseWrapper;
import cg.cz.procedure.getConfig.ReaderConfigurationCatalog;

import java.io.IOException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NeklepatGetConfigProcedure {

	private final static Logger log = LoggerFactory.getLogger(NeklepatGetConfigProcedure.class);
	final String NEKLEPAT_G2_FUNC = "NeklepatGetConfig";

	CgmserverCaller cgmserverCaller;

	public NeklepatGetConfigProcedure(String serverName, IHttpServer httpServer) {
		cgmserverCaller = new CgmserverCaller(serverName, httpServer);
	}

	/**
	 * The message is only logged and does not affect the result; server may be null, in which case
	 * only the JSON text is produced.
	 */
	public String Process(String message, INeklepatServerConfig server) throws IOException {

		String result = null;
		log.debug(String.format("+NeklepatGetConfigProcedure.Process:%s", message));
		try {
			ReaderConfigurationCatalog readerConfigurationCatalog = new ReaderConfigurationCatalog();
			log.debug(String.format("getting aislist"));
			String[] dbids = cgmserverCaller.GetAisListDBIDs();
			log.debug(String.format("aislist length:%d", dbids.length));
			for (String dbid : dbids) {
				log.debug(String.format("dbid :%s", dbid));

				try {
					JSONObject inputJson = new JSONObject();
					log.debug(String.format("inputJson :%s", inputJson));

					JSONObject g2resultJson = cgmserverCaller.Invoke(dbid, NEKLEPAT_G2_FUNC, inputJson);

					log.debug(String.format("g2resultJson :%s", g2resultJson));
					if (g2resultJson != null) {
						GetConfigResponseWrapper g2result = new GetConfigResponseWrapper(g2resultJson);

						// True for any responseCode that parses as an integer, error codes
						// included; a missing or non-numeric code throws and is caught below,
						// skipping that AIS.
						if (g2result.isRequestProcessed()) {
							log.debug(String.format("configuration received from dbid :%s", dbid));
							readerConfigurationCatalog.ApplyG2Result(dbid, g2result);
						}
					} else {

						log.debug(String.format("GetConfig call is NOT supported in AIS: %s", dbid));
					}
				} catch (Exception ex) {
					log.debug(String.format("Unexpected error during GetConfig call in AIS: %s", dbid));
					ex.printStackTrace();
				}
			}

			JSONObject resultJson = readerConfigurationCatalog.BuildNeklepatResponse();
			result = resultJson.toString();
			if (server != null) {
				server.UpdateReaderConfiguration(readerConfigurationCatalog.GetConfigurations());
			}

			log.debug(String.format("result:%s", result));

		} catch (IOException e) {
			log.debug(String.format("došlo k neočekávané chybě vracím 500 Internal Server Error"));
			e.printStackTrace();
			JSONObject g2resultJson = GetConfigResponseWrapper.buildEmptyG2resultJson("500");
			GetConfigResponseWrapper g2result = new GetConfigResponseWrapper(g2resultJson);
			JSONObject resultJson = g2result.buildNeklepatResponse();
			result = resultJson.toString();

		}
		log.debug(String.format("-NeklepatGetConfigProcedure.Process:%s", result));
		return result;
	}

}

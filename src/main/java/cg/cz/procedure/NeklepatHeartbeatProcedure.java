/*
 * Answers a heartbeat with a fixed success JSON; the incoming message is only logged and never
 * inspected.
 */
package cg.cz.procedure;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NeklepatHeartbeatProcedure {
	private final static Logger log = LoggerFactory.getLogger(NeklepatHeartbeatProcedure.class);
	 
	
	public String Process(String message)
	{
		log.debug(String.format("+NeklepatHeartbeatProcedure.Process:%s",message));
		String result = "{\"method\":\"heartbeatResponse\",\"data\":\"ok\",\"code\":200}";
		log.debug(String.format("-NeklepatHeartbeatProcedure.Process:%s",result));
		return result;
	}
}

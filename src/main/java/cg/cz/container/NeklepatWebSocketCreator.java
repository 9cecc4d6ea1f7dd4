/*
 * Accepts WebSocket upgrades only for clients that offer the "neklepat" subprotocol. It returns
 * one NeklepatWebSocket, built once in the constructor, for every accepted connection, and null
 * otherwise, so no socket is created for that request.
 */
package cg.cz.container;

import cg.cz.NeklepatServer;

import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NeklepatWebSocketCreator implements WebSocketCreator {

	private static final Logger log = LoggerFactory.getLogger(NeklepatWebSocketCreator.class);
	
	private NeklepatWebSocket neklepatWebSocket;

	public NeklepatWebSocketCreator(NeklepatServer server) {
		this.neklepatWebSocket = new NeklepatWebSocket(server);
	}

	@Override
	public Object createWebSocket(ServletUpgradeRequest req, ServletUpgradeResponse resp) {
		log.debug(String.format("+createWebSocket"));
		// Subprotocols are checked in the order the client listed them; the first match ends the
		// loop.
		for (String subprotocol : req.getSubProtocols()) {
			log.debug(String.format("subprotocol:%s", subprotocol));
			if ("neklepat".equals(subprotocol)) {
				resp.setAcceptedSubProtocol(subprotocol);
				return this.neklepatWebSocket;
			}
		}
		// Reached only when no offered subprotocol matched.
		log.debug(String.format("-createWebSocket"));
		return null;
	}

}

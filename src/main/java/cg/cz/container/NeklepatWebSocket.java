/*
 * Handles the WebSocket side of the protocol, with one annotated endpoint object serving every
 * connection. On connect and on close it registers or unregisters the session's remote endpoint
 * with the shared NeklepatServer. Text messages go through server.Process and the reply is sent
 * back on the same connection. Binary messages bypass the server and are echoed back with a fixed
 * suffix.
 */
package cg.cz.container;

import cg.cz.NeklepatServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.eclipse.jetty.websocket.api.BatchMode;
import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each message may be up to 4 MiB of text or binary data, and batching is off, so every send goes
 * out immediately.
 */
@WebSocket(maxBinaryMessageSize = 4 * 1024 * 1024, maxTextMessageSize = 4 * 1024 * 1024, batchMode=BatchMode.OFF) 
public class NeklepatWebSocket {
	
    private static final Logger log = LoggerFactory.getLogger(NeklepatWebSocket.class);
	private String log_prefix = "<mws>:";
	/**
	 * Shared with the servlet's HTTP handlers; the same instance receives every connection's open,
	 * close and message calls.
	 */
	private NeklepatServer server;

	public NeklepatWebSocket(NeklepatServer server) {
		this.server = server;
	}
	
	@OnWebSocketMessage
    public void onWebSocketBinary(Session session, byte[] payload, int offset, int length) {
        log.debug("onWebSocketBinary Called");
        // Decodes the whole array with the platform default charset; the offset and length
        // arguments are not applied.
        String payloadText = new String(payload);
        log.debug("Binary payload:[" + payloadText + "]");
        log.debug(" on Text Message Called ");
        RemoteEndpoint remote = session.getRemote();
        log.debug("Message:Rcvd[" + payloadText + "]");
        try {
        		// The reply is the decoded text plus a fixed suffix, re-encoded with the default
        		// charset; send failures are logged and the connection stays open.
        		ByteBuffer wrap = ByteBuffer.wrap((payloadText + "  OK Bing0!!!!").getBytes());
	            remote.sendBytes(wrap);
        }
        catch (Exception e) {
        	log.error("while sending ", e);        	
        }
    }

    /**
     * Notification that a websocket session is closed.
     * 
     * @param session
     *            the websocket session
     * @param statusCode
     *            the close reason status code
     * @param reason
     *            the close reason message
     */
    @OnWebSocketClose	
    public void onWebSocketClose(Session session,int statusCode, String reason ) {
    	// Unregisters the remote endpoint from the server before the session is closed, so the
    	// server stops tracking it.
    	server.CloseSocket(session.getRemote());
    	session.close();
    	log.debug("onWebSocketClose Called .....statuscode [" + statusCode + "] reason [" + reason + "]");
    }
    /**
     * Notification that a websocket session has opened
     * 
     * @param session
     *            the websocket session
     */
    @OnWebSocketConnect
    public void onWebSocketConnect(Session session) {
    	
    	InetSocketAddress remoteAddr = session.getRemoteAddress();
        log.debug("<ws-open>: Remote IP ["
              + remoteAddr.getAddress().getHostAddress() + "] :Port["
              + remoteAddr.getPort() + "] SessionID:["
              + session.getProtocolVersion() + "]");
        
        // Hands the remote endpoint to the server; the close handler removes the same endpoint
        // later.
        server.OpenSocket(session.getRemote());
    }

    /**
     * Notification that a websocket session has encountered an error
     * 
     * @param session
     *            the websocket session
     * @param exception
     *            the error exception
     */
    @OnWebSocketError
    public void onWebSocketError(Session session, Throwable exception) {
		// The error is only printed to standard error; the session is neither closed nor
		// unregistered here.
		exception.printStackTrace(System.err);
		
    }

    
    @OnWebSocketMessage
    public void onWebSocketText(Session session, String message) 
    {
    	log.debug(" on Text Message Called ");
        RemoteEndpoint remote = session.getRemote();
        log.debug("Message:Rcvd[" + message + "]");
        try {
        	// Processing and sending happen on the calling thread; any exception from either is
        	// logged and swallowed without a reply.
        	String response = server.Process(message);
        	remote.sendString(response);
        }
        catch (Exception e) {
        	log.error("while sending ", e);        	
        }
    }
 
}

/*
 * Serves one shared NeklepatServer over plain HTTP and over WebSocket from a single Jetty servlet.
 * The constructor builds the server with a WarPathResolver whose path is still unset, and init
 * fills that path from the servlet context before calling server.init, so the server must not read
 * the path earlier. GET requests are classified by ServerDispatcher and answered with readers XML,
 * a card image, card JSON or a configuration reset. POST requests are routed by servlet path to
 * the generic Process call or to card updates. WebSocket upgrades are handed to
 * NeklepatWebSocketCreator, which gets the same server instance.
 */
package cg.cz.container;

import cg.cz.NeklepatServer;
import cg.cz.RealHttpTransaction;
import cg.cz.database.OperatingSystemOperations;
import cg.cz.servletsupport.GetCardServerRequest;
import cg.cz.servletsupport.GetImageServerRequest;
import cg.cz.servletsupport.GetReadersServerRequest;
import cg.cz.servletsupport.IServerRequest;
import cg.cz.servletsupport.InvalidateConfigServerRequest;
import cg.cz.servletsupport.ServerDispatcher;
import cg.cz.servletsupport.SetCardServerRequest;
import cg.cz.support.WarPathResolver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class NeklepatWebSockServlet extends WebSocketServlet {
	
    private static final Logger log = LoggerFactory.getLogger(NeklepatWebSockServlet.class);

	private static final long serialVersionUID = -7560239504376396230L;
	
	/**
	 * Shared with the server built in the constructor; its WAR path is only set in init, so any
	 * use before init sees no path.
	 */
	WarPathResolver warPathResolver;
	private NeklepatServer server;

	public NeklepatWebSockServlet() {
		super();
		log.debug(String.format("+NeklepatWebSockServlet"));
		warPathResolver = new WarPathResolver();
		// The first constructor argument is passed as null; this server instance serves both the
		// HTTP handlers and every WebSocket connection.
		server = new NeklepatServer(null, new RealHttpTransaction(), new OperatingSystemOperations(), warPathResolver);
		log.debug(String.format("-NeklepatWebSockServlet"));
	}
	
	/**
	 * Reads the whole stream as UTF-8. readLine drops line terminators, so a body of "a\nb" comes
	 * back as "ab". On an IOException the text read so far is returned, and closing the reader
	 * also closes the given stream.
	 */
	private static String getStringFromInputStream(InputStream is) {
		 
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
 
		String line;
		try {
			br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
 
		return sb.toString();
	}

	@Override
	public void init(ServletConfig config) throws ServletException 
	{
		log.debug(String.format("+init"));

		super.init(config);
		
		
		// getRealPath("") gives the file system directory of the deployed web application; it can
		// be null when the WAR is not unpacked.
		String warPath = config.getServletContext().getRealPath("");
		log.debug(String.format("REALPATH|%s", warPath));

		// Must come before server.init below, because the server was created with this resolver
		// and reads the path during its own initialisation.
		this.warPathResolver.setWarPath(warPath);
		
		log.debug(String.format("-init"));

		// Each checked failure of server initialisation is logged and rethrown as a
		// ServletException, so the container does not put the servlet into service.
		try {
			server.init();
		} catch (SAXException e) {
			log.error(String.format("init - SAXException|%s", e.getMessage()));
			e.printStackTrace();
			throw new ServletException(e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			log.error(String.format("init - ParserConfigurationException|%s", e.getMessage()));
			e.printStackTrace();
			throw new ServletException(e.getMessage(), e);
		} catch (XPathExpressionException e) {
			log.error(String.format("init - XPathExpressionException|%s", e.getMessage()));
			e.printStackTrace();
			throw new ServletException(e.getMessage(), e);
		} catch (IOException e) {
			log.error(String.format("init - IOException|%s", e.getMessage()));
			e.printStackTrace();
			throw new ServletException(e.getMessage(), e);
		}
	}
	
	@Override
	public void destroy() {
		log.debug(String.format("+destroy"));
		// Failures while disposing are logged and swallowed so that super.destroy still runs.
		if (this.server != null) {
			try {
				this.server.dispose();
			}
			catch (Exception ex) {
				log.debug(String.format("server.dispose FAILED"));
				log.error(ex.toString());
			}
		}
		super.destroy();
		log.debug(String.format("-destroy"));
	}
	
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		try {

			String servletPath = req.getServletPath();
			
			log.debug(String.format("+doGet|%s", servletPath));
			
			for (Enumeration<String> headerNames = req.getHeaderNames(); headerNames.hasMoreElements();)
			{
				String key = headerNames.nextElement();
				String value = req.getHeader(key);
				log.debug(String.format("header %s=%s", key, value));
			}
			
			log.debug(String.format("queryString %s", req.getQueryString()));
			log.debug(String.format("requestURI %s", req.getRequestURI()));
			log.debug(String.format("servletPath %s", req.getServletPath()));
			log.debug(String.format("ContextPath %s", req.getServletContext().getContextPath()));
			
			// The dispatcher maps the context path, servlet path and full URI to one request type;
			// the card id for image and card requests is taken from the returned object.
			IServerRequest serverRequest = ServerDispatcher.dispatch(req.getServletContext().getContextPath(), servletPath, req.getRequestURI());
			
			if (serverRequest instanceof GetReadersServerRequest) {

				OutputStream outputStream = resp.getOutputStream();
				try {
					resp.setContentType ("text/xml; charset=utf-8");
					// The XML is built fully in memory first so the exact Content-Length can be
					// set before any byte is written.
					ByteArrayOutputStream memoryStream = new ByteArrayOutputStream();
					try {
			
						server.SaveReadersXmlToStream(memoryStream);
						byte[]data = memoryStream.toByteArray();  
						resp.setContentLength(data.length);
						outputStream.write(data);
					}
					finally {
						memoryStream.close();
					}
				}
				catch (ParserConfigurationException pce) {
					throw new ServletException("Selhalo parsování xml", pce);
				}
				catch (TransformerException tfe) {
					throw new ServletException("Selhalo ukládání xml", tfe);
				}
				finally 
				{
					outputStream.close();
				}
			} 
			else 
			if (serverRequest instanceof InvalidateConfigServerRequest) 
			{
				// A false result from the server is reported as 410 Gone; on success the default
				// 200 with an empty body is sent.
				if (!this.server.InvalidateConfiguration()) {
					resp.setStatus(HttpServletResponse.SC_GONE);
				}				
			}
			else
			if (serverRequest instanceof GetImageServerRequest) 
			{
				OutputStream outputStream = resp.getOutputStream();
				try {
					String cardId = ((GetImageServerRequest)serverRequest).getCardId();
					resp.setContentType ("image/jpeg");
					byte[]data = this.server.GetJpegImage(cardId);
					// With no image the status becomes 404; the return inside try still runs the
					// finally block, so the stream is closed with no body.
					if (data == null) {
						resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
						return;
					}
					resp.setContentLength(data.length);
					outputStream.write(data);
				}
				finally {
					outputStream.close();
				}
			} 
			else
			if (serverRequest instanceof GetCardServerRequest) 
			{
				OutputStream outputStream = resp.getOutputStream();
				try {
					String cardId = ((GetCardServerRequest)serverRequest).getCardId();
					resp.setContentType ("application/json;charset=utf-8");
					byte[]data = this.server.GetCardJsonData(cardId);
					// Same 404 handling as for images when the server has no JSON for this card
					// id.
					if (data == null) {
						resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
						return;
					}
					resp.setContentLength(data.length);
					outputStream.write(data);
				}
				finally {
					outputStream.close();
				}
			} 
			else 
			{
				throw new ServletException ("GET musí být směřovaný na bod /invalidateConfig nebo /getReaders");				
			}
		}
		catch (ServletException sex)
		{
			throw sex;
		}
		catch (Exception ex) 
		{
			throw new ServletException(ex.getMessage());	
		} 
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		String servletPath = req.getServletPath();
		
		log.debug(String.format("+doPost|%s", servletPath));
		
		for (Enumeration<String> headerNames = req.getHeaderNames(); headerNames.hasMoreElements();)
		{
			String key = headerNames.nextElement();
			String value = req.getHeader(key);
			log.debug(String.format("header %s=%s", key, value));
		}

		log.debug(String.format("queryString %s", req.getQueryString()));
		log.debug(String.format("requestURI %s", req.getRequestURI()));

		InputStream body = req.getInputStream();
		
		// The body is read before routing, so it is consumed and logged for every POST, including
		// rejected ones.
		String inputText = getStringFromInputStream(body);
		
		log.debug(String.format("body %s", inputText));

		if ("/api1/".equals(servletPath) ) {
			
			// Same entry point as WebSocket text messages, so HTTP and socket clients share one
			// request format.
			String outputString = this.server.Process (inputText);
			
			byte[]outputData = outputString.getBytes(StandardCharsets.UTF_8); 
			resp.setContentLength(outputData.length);
			resp.setContentType ("application/javascript; charset=utf-8");
			ServletOutputStream writer = resp.getOutputStream();
			try {
				writer.write(outputData);
			}
			finally {
				writer.close();
			}
			
		} else if ("/setCard".equals(servletPath) ) {
			
			OutputStream outputStream = resp.getOutputStream();
			try {
				String contextPath = req.getServletContext().getContextPath();
				String requestURI = req.getRequestURI();
				// card id is the part of the URI after "<context>/setCard/"
				String cardId = requestURI.substring(contextPath.length() + servletPath.length() + "/".length());
				// A body that is not a JSON object makes this constructor throw a runtime
				// exception, which leaves doPost without writing a body.
				JSONObject obj = new JSONObject(inputText);
				SetCardServerRequest setCardServerRequest = new SetCardServerRequest(cardId, obj);
				resp.setContentType ("application/json;charset=utf-8");
				byte[]data = this.server.SetCardJsonData(setCardServerRequest);
				resp.setContentLength(data.length);
				outputStream.write(data);
			}
			finally {
				outputStream.close();
			}
			
		} else {
			
			throw new ServletException (String.format ("Post neočekávaný request %s", servletPath));
		}
		
		// Reached only when one of the two handled paths completed without an exception.
		log.debug("-doPost");
	}
	
	@Override
	public void configure(WebSocketServletFactory wsfactory) {
		log.debug(" Configured the WebSockFactory");
		// Long.MAX_VALUE means idle connections are in practice never closed for inactivity.
		wsfactory.getPolicy().setIdleTimeout(Long.MAX_VALUE);
		// Passing the servlet's own server lets socket clients reach the same state as the HTTP
		// handlers.
		wsfactory.setCreator(new NeklepatWebSocketCreator(this.server));		
	}
}

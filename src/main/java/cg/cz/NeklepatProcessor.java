/*
 * Dispatches incoming JSON messages by their "method" field to one of four procedure objects,
 * three of which work against the shared ICardArchive. It also exposes helpers backed by the
 * archive: the JPEG image, the card JSON as UTF-8 bytes, a reader listing as XML, and a set-card
 * flow. SetCardJsonData checks a request against the stored card through a response builder. Only
 * on success does it feed the embedded new-card request back through Process. NeklepatServer
 * builds a new instance for every call, so the procedure objects are recreated each time while the
 * archive stays shared.
 */
package cg.cz;

import cg.cz.database.Config;
import cg.cz.procedure.NeklepatGetConfigProcedure;
import cg.cz.procedure.NeklepatHeartbeatProcedure;
import cg.cz.procedure.NeklepatNewCardProcedure;
import cg.cz.procedure.NeklepatSetReadersProcedure;
import cg.cz.procedure.getConfig.ReaderButton;
import cg.cz.procedure.getConfig.ReaderConfiguration;
import cg.cz.servletsupport.SetCardServerRequest;
import cg.cz.servletsupport.SetCardServerResponse;
import cg.cz.servletsupport.SetCardServerResponseBuilder;
import cg.cz.support.ReaderActivity;
import cg.cz.support.ReaderInfo;
import cg.cz.support.XmlDocumentSupport;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class NeklepatProcessor {
    private static final Logger log = LoggerFactory.getLogger(NeklepatProcessor.class);

    private final NeklepatNewCardProcedure newCardProcedure;
    private final NeklepatSetReadersProcedure setReadersProcedure;
    private final NeklepatGetConfigProcedure getConfigProcedure;
    /**
     * The heartbeat procedure takes no constructor arguments and, unlike the others, is never
     * handed the archive.
     */
    private final NeklepatHeartbeatProcedure heartbeatProcedure = new NeklepatHeartbeatProcedure();
    /**
     * The archive is the only state this processor shares with other processor instances.
     */
    private ICardArchive cardArchive;

    /**
     * The server name and HTTP abstraction go only to the newCard and getConfig procedures. The
     * newCard procedure also gets a Config built from the WAR path resolver.
     */
    public NeklepatProcessor(String serverName, IHttpServer httpServer, IWarPathResolver warPathResolver, ICardArchive cardArchive) {
        this.newCardProcedure = new NeklepatNewCardProcedure(serverName, httpServer, new Config(warPathResolver));
        this.setReadersProcedure = new NeklepatSetReadersProcedure();
        this.getConfigProcedure = new NeklepatGetConfigProcedure(serverName, httpServer);
        this.cardArchive = cardArchive;
    }

    public byte[] GetJpegImage(String cardId) throws IOException {
        byte[] result = cardArchive.getJpegImage(cardId);
        return result;
    }

    /**
     * Runs the getConfig procedure with a null message, so configuration can be produced without
     * an incoming request. The entry log line prints the literal "null".
     */
    public String GetConfig() throws IOException {
        log.debug(String.format("+NeklepatProcessor.GetConfig:%s", (String)null));
        String result = this.getConfigProcedure.Process(null, this.cardArchive);
        log.debug(String.format("-NeklepatProcessor.GetConfig:%s", result));
        return result;
    }

    /**
     * The message must be a JSON object with a string "method", or org.json throws before any
     * dispatch. The heartbeat procedure receives only the raw message; the other three also
     * receive the archive. An unknown method is logged and raises NotImplementedException. That
     * exception is unchecked, so it reaches callers outside the declared IOException.
     */
    public String Process(String message) throws IOException {
        log.debug(String.format("+NeklepatProcessor.Process:%s", message));

        JSONObject obj = new JSONObject(message);
        String method = obj.getString("method");
        String result;
        if ("heartbeat".equals(method)) {
            log.debug(String.format("heartbeat method"));
            result = this.heartbeatProcedure.Process(message);
        } else if ("newCard".equals(method)) {
            log.debug(String.format("newCard method"));
            result = this.newCardProcedure.Process(message, this.cardArchive);
        } else if ("setReaders".equals(method)) {
            log.debug(String.format("setReaders method"));
            result = this.setReadersProcedure.Process(message, this.cardArchive);
        } else if ("getConfig".equals(method)) {
            log.debug(String.format("getConfig method"));
            result = this.getConfigProcedure.Process(message, this.cardArchive);
        } else {
            log.debug(String.format("unknown method %s", method));
            throw new NotImplementedException();
        }
        return result;
    }

    /**
     * Builds a "readers" root with one "reader" element per archive entry. The id, lastOperation
     * and lastTimestampUTC attributes come from the reader's activity. The dbid and name
     * attributes, and the "button" children, are added only when the reader has a configuration.
     * The document is written to the stream with a default Transformer.
     */
    public void SaveReadersXmlToStream(OutputStream outputStream) throws ParserConfigurationException, TransformerException {
        log.debug(String.format("+SaveReadersXmlToStream"));
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        // root elements
        Document doc = docBuilder.newDocument();
        Element rootElement = doc.createElement("readers");

        for (ReaderInfo readerInfo : cardArchive.GetReaders()) {
            // Every ReaderInfo returned by the archive must carry an activity, because its getters
            // are called directly.
            ReaderActivity readerActivity = readerInfo.getActivity();
            Element reader = doc.createElement("reader");
            rootElement.appendChild(reader);
            XmlDocumentSupport.appendAttribute(doc, reader, "id", readerActivity.getMacAddress());
            XmlDocumentSupport.appendAttribute(doc, reader, "lastOperation", readerActivity.getFunction());
            XmlDocumentSupport.appendAttribute(doc, reader, "lastTimestampUTC", readerActivity.getTimestamp());

            ReaderConfiguration readerConfig = readerInfo.getConfiguration();
            if (readerConfig != null) {
                XmlDocumentSupport.appendAttribute(doc, reader, "dbid", readerConfig.getDbid());
                XmlDocumentSupport.appendAttribute(doc, reader, "name", readerConfig.getReaderName());
                // Each button becomes a child element carrying its caption, id and typeId, in the
                // order the configuration returns them.
                for (ReaderButton buttonConfig : readerConfig.getReaderButtons()) {
                    Element button = doc.createElement("button");
                    XmlDocumentSupport.appendAttribute(doc, button, "caption", buttonConfig.getCaption());
                    XmlDocumentSupport.appendAttribute(doc, button, "id", buttonConfig.getId());
                    XmlDocumentSupport.appendAttribute(doc, button, "typeId", buttonConfig.getTypeId());
                    reader.appendChild(button);
                }
            }
        }

        // The root is attached after the loop, which works because all its children were created
        // from the same document.
        doc.appendChild(rootElement);

        // write the content to the output stream
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(outputStream);
        transformer.transform(source, result);
        log.debug(String.format("-SaveReadersXmlToStream"));
    }

    /**
     * A card the archive cannot find gives null JSON, which is passed on as a null byte array
     * rather than empty bytes.
     */
    public byte[] GetCardJsonData(String cardId) throws IOException {
        JSONObject json = cardArchive.getCardJson(cardId);
        byte[] result = null;
        if (json != null) {
            result = json.toString().getBytes(StandardCharsets.UTF_8);
        }
        return result;
    }

    /**
     * The stored card, which may be null, and the request go to the response builder, which
     * decides success. On success, the request's embedded new-card JSON is run through Process as
     * a normal message. Its "method" must therefore be one that Process dispatches, or
     * NotImplementedException propagates.
     */
    public byte[] SetCardJsonData(SetCardServerRequest setCardServerRequest) throws IOException {
        JSONObject cardJson = cardArchive.getCardJson(setCardServerRequest.getCardId());

        SetCardServerResponseBuilder setCardServerResponseBuilder = SetCardServerResponseBuilder.build(setCardServerRequest, cardJson);

        // toObject is called twice: once to read the success flag, and again after
        // applyProcessResult so the returned response includes the process result.
        if (setCardServerResponseBuilder.toObject().getSuccess()) {
            JSONObject newCardJson = setCardServerRequest.getNeklepatNewCardRequest();
            String newCardMessage = newCardJson.toString();
            String processResult = Process(newCardMessage);
            setCardServerResponseBuilder.applyProcessResult(processResult);

            log.info(String.format("processResult: %s", processResult));
        }

        SetCardServerResponse setCardServerResponse = setCardServerResponseBuilder.toObject();

        byte[] result = setCardServerResponse.toByteArray();

        return result;
    }
}

/*
 * Declares the card archive contract. It combines the three Neklepat server interfaces with image
 * and card-JSON lookup by row id, and with reader configuration update and listing. It also has a
 * separate init step that can fail with XML parsing or IO exceptions.
 */
package cg.cz;

import cg.cz.procedure.INeklepatServer;
import cg.cz.procedure.INeklepatServerConfig;
import cg.cz.procedure.INeklepatServerWithLookupAndDatabase;
import cg.cz.procedure.getConfig.ReaderConfiguration;
import cg.cz.support.ReaderInfo;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.json.JSONObject;
import org.xml.sax.SAXException;

public interface ICardArchive extends INeklepatServerConfig, INeklepatServer, INeklepatServerWithLookupAndDatabase{
    public byte[] getJpegImage(String rowid) throws IOException;
    public JSONObject getCardJson(String rowid) throws IOException;
    void UpdateReaderConfiguration(ReaderConfiguration[] readerConfigurations);
    ReaderInfo[] GetReaders();

    void init() throws SAXException, ParserConfigurationException, XPathExpressionException, IOException;
}

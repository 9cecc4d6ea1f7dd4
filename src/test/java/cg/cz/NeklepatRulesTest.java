/*
 * Checks the rules behind the servlet jobs without starting a server: dispatching request paths to
 * request objects, merging reader configuration from several AIS answers, deep JSON comparison,
 * and reading keys and paths for the server-core config. Each test builds its own inputs, so no
 * state passes between tests.
 */
package cg.cz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cg.cz.procedure.getConfig.GetConfigResponseWrapper;
import cg.cz.procedure.getConfig.ReaderConfiguration;
import cg.cz.procedure.getConfig.ReaderConfigurationCatalog;
import cg.cz.servletsupport.GetCardServerRequest;
import cg.cz.servletsupport.GetImageServerRequest;
import cg.cz.servletsupport.GetReadersServerRequest;
import cg.cz.servletsupport.InvalidateConfigServerRequest;
import cg.cz.servletsupport.ServerDispatcher;
import cg.cz.support.JsonComparer;

import com.cg.brevir.support.ConfigHelper;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

/** The rules that the jobs rest on. */
public class NeklepatRulesTest {

    @Test
    public void dispatchMapsServletPathsToRequestsAndCardIds() {
        // dispatch takes the context path, the servlet path and the full request URI; the segment
        // after the servlet path becomes the card id, here C7.
        assertEquals("C7", ((GetCardServerRequest) ServerDispatcher.dispatch("/neklepat", "/getCard", "/neklepat/getCard/C7")).getCardId());
        assertEquals("C8", ((GetImageServerRequest) ServerDispatcher.dispatch("/neklepat", "/getImage", "/neklepat/getImage/C8")).getCardId());
        assertTrue(ServerDispatcher.dispatch("/neklepat", "/getReaders", "/neklepat/getReaders") instanceof GetReadersServerRequest);
        assertTrue(ServerDispatcher.dispatch("/neklepat", "/invalidateConfig", "/neklepat/invalidateConfig") instanceof InvalidateConfigServerRequest);
        // A servlet path with no matching request type yields null rather than an exception.
        assertNull(ServerDispatcher.dispatch("/neklepat", "/api1/", "/neklepat/api1/"));
    }

    @Test
    public void getConfigKeepsAReaderWithTheFirstAisAndAnswers500WhenNoneIsConfigured() {
        ReaderConfigurationCatalog catalog = new ReaderConfigurationCatalog();
        // A catalog with no reader yet answers code 500.
        assertEquals(500, catalog.BuildNeklepatResponse().getInt("code"));

        catalog.ApplyG2Result("AIS1", new GetConfigResponseWrapper(new JSONObject(
                "{\"responseCode\":\"200\",\"reader\":[{\"mac\":\"m1\",\"name\":\"first\"}]}")));
        // Reader m1 comes again from AIS2 under another name; the catalog keeps the AIS1 entry, so
        // two readers remain, m1 from AIS1 and m2 from AIS2.
        catalog.ApplyG2Result("AIS2", new GetConfigResponseWrapper(new JSONObject(
                "{\"responseCode\":\"200\",\"reader\":[{\"mac\":\"m1\",\"name\":\"second\"},{\"mac\":\"m2\",\"name\":\"other\"}]}")));
        assertEquals(200, catalog.BuildNeklepatResponse().getInt("code"));
        assertEquals(2, catalog.GetConfigurations().length);
        for (ReaderConfiguration configuration : catalog.GetConfigurations()) {
            assertEquals(configuration.getReaderMacAddress().equals("m1") ? "AIS1" : "AIS2", configuration.getDbid());
        }
    }

    @Test
    public void jsonComparerComparesNestedObjects() {
        JSONObject card = new JSONObject("{\"method\":\"newCard\",\"data\":{\"card\":{\"oid\":\"C1\",\"surname\":\"Novák\"},\"image\":{\"shift\":0}}}");
        assertTrue(JsonComparer.equals(card, new JSONObject(card.toString())));
        // A changed nested string, an object replaced by a string, or a key present on only one
        // side all compare unequal.
        assertFalse(JsonComparer.equals(card, new JSONObject(card.toString().replace("Novák", "Dvořák"))));
        assertFalse(JsonComparer.equals(card, new JSONObject("{\"method\":\"newCard\",\"data\":\"none\"}")));
        assertFalse(JsonComparer.equals(new JSONObject("{\"method\":\"newCard\"}"), card));
    }

    @Test
    public void configHelperReadsTheDevelopKey() throws Exception {
        byte[] config = ("<configuration><appSettings><add key=\"other\" value=\"2\"/><add key=\"develop\" value=\"1\"/>"
                + "</appSettings></configuration>").getBytes(StandardCharsets.UTF_8);
        assertEquals("1", ConfigHelper.getConfigValueByParameter(config, "develop"));
        // A key absent from appSettings gives an empty string, not null.
        assertEquals("", ConfigHelper.getConfigValueByParameter(config, "missing"));
        // The config path is found by going four levels up from the webapp directory, from
        // neklepat through webapps, jetty and bin to /srv/cgm, and then down into bin/core.
        assertEquals("/srv/cgm/bin/core/cgm.servercore.exe.config",
                ConfigHelper.getServerCoreConfigPath("/srv/cgm/bin/jetty/webapps/neklepat").toString());
    }
}

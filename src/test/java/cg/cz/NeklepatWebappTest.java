package cg.cz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cg.cz.database.CardArchive;
import cg.cz.database.OperatingSystemOperations;
import cg.cz.support.WarPathResolver;
import cgmserver.CgmServerStandIn;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of Neklepat, through the webapp as web.xml joins it, in a CGM server layout beside the stand-in G2 API. */
public class NeklepatWebappTest {
    /**
     * The getConfig and getReaders tests also expect this reader's name Recepce and a button with
     * type 10 from that data.
     */
    static final String READER = "00:1a:2b:3c:4d:5e"; // configured in AIS1 of stubs/cgmserver/g2data.json
    /**
     * A short byte sequence framed by the JPEG start and end markers; getImage must return exactly
     * these bytes after the base64 round trip.
     */
    static final byte[] JPEG = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
    /**
     * One client is shared by every HTTP request and every WebSocket in the class.
     */
    static final HttpClient http = HttpClient.newHttpClient();
    static Path root;
    static Path war;
    static CgmServerStandIn g2;
    static Server jetty;
    static String base;

    @BeforeClass
    public static void start() throws Exception {
        // The temp tree mimics an install root: bin/core holds the server-core config, data holds
        // the card store, and the webapp directory sits four levels below the root, as the config
        // path lookup expects.
        root = Files.createTempDirectory("cgmserver");
        Files.createDirectories(root.resolve("bin/core"));
        // develop=1 turns on the development behaviour that the tests expect, namely a DumpIn call
        // before NeklepatNewCard and the simulator reader in getReaders.
        Files.writeString(root.resolve("bin/core/cgm.servercore.exe.config"),
                "<configuration><appSettings><add key=\"develop\" value=\"1\"/></appSettings></configuration>");
        Files.createDirectories(root.resolve("data"));
        war = Files.createDirectories(root.resolve("bin/jetty/webapps/neklepat"));
        // The data file path is relative to the working directory, so the tests must run from the
        // project root.
        g2 = new CgmServerStandIn(Paths.get("stubs/cgmserver/g2data.json"));
        jetty = startWebapp();
        // Jetty was started on port 0, so the first connector reports which free port was actually
        // bound.
        base = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/neklepat";
        post("/api1/", "{\"method\":\"getConfig\"}");
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
        g2.stop();
    }

    static Server startWebapp() throws Exception {
        // Port 0 binds any free port, which also lets a second instance run beside the first in
        // the shutdown test.
        Server server = new Server(0);
        WebAppContext context = new WebAppContext(war.toString(), "/neklepat");
        // The descriptor is read from the source tree, not from the empty webapp directory, so the
        // servlets and listeners come from the project's web.xml.
        context.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        server.setHandler(context);
        server.start();
        return server;
    }

    static HttpResponse<String> get(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> post(String path, String body) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Builds the newCard message the webapp takes, with card data, a visit, the reader id and the
     * JPEG as base64 with shift 0; only the oid and the reader vary between tests.
     */
    static JSONObject card(String oid, String reader) {
        return new JSONObject()
                .put("method", "newCard")
                .put("data", new JSONObject()
                        .put("card", new JSONObject().put("oid", oid).put("first_name", "Jan").put("surname", "Novák")
                                .put("birthdate", "19800101").put("ins_number", "8001011234").put("ins_code", "111")
                                .put("ehic", "80203111").put("number", "").put("validity", "20301231"))
                        .put("visit", new JSONObject().put("type_id", "10").put("button_id", "1").put("time", "20261210120000"))
                        .put("reader", new JSONObject().put("id", reader))
                        .put("image", new JSONObject().put("shift", 0).put("jpg", Base64.getEncoder().encodeToString(JPEG))));
    }

    static int newCard(String oid, String reader) throws Exception {
        // Only the code field of the JSON answer is returned; the HTTP status is not checked.
        return new JSONObject(post("/api1/", card(oid, reader).toString()).body()).getInt("code");
    }

    static JSONObject received(String func, String oid) {
        return g2.received.stream().filter(call -> call.getString("func").equals(func)
                && call.getJSONObject("input").getString("cardOid").equals(oid)).reduce((first, last) -> last).orElse(null);
    }

    interface Body {
        void run() throws Exception;
    }

    /** runs the body while AIS1 of the stand-in holds no G2 function, then gives them back */
    static void withoutAis1Functions(Body body) throws Exception {
        JSONArray functions = g2.data.getJSONArray("ais").getJSONObject(0).getJSONArray("functions");
        // A copy of the entries is kept before clearing, because clear empties the array that the
        // list was taken from.
        List<Object> held = functions.toList();
        functions.clear();
        try {
            body.run();
        } finally {
            held.forEach(functions::put);
        }
    }

    /**
     * WebSocket listener that queues each incoming message as a string, text and binary alike, for
     * the test thread to take with next.
     */
    static class Client implements WebSocket.Listener {
        final BlockingQueue<Object> messages = new LinkedBlockingQueue<>();
        final WebSocket socket;

        Client(String... subprotocols) {
            WebSocket.Builder builder = http.newWebSocketBuilder();
            // Only the first subprotocol is offered; with none, the handshake asks for no
            // subprotocol, which the server refuses.
            if (subprotocols.length > 0) {
                builder.subprotocols(subprotocols[0]);
            }
            // join makes the constructor throw CompletionException when the server refuses the
            // upgrade.
            socket = builder.buildAsync(URI.create(base.replace("http", "ws") + "/api1/"), this).join();
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            messages.add(data.toString());
            // Each callback asks for one more message; without this request no message after the
            // first would be delivered.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            // Binary frames are decoded as UTF-8 so that the binary echo can be compared as text.
            messages.add(StandardCharsets.UTF_8.decode(data).toString());
            webSocket.request(1);
            return null;
        }

        Object next() throws InterruptedException {
            // Waits at most five seconds and gives null when nothing came, so a missing answer
            // fails the assertion instead of hanging the test.
            return messages.poll(5, TimeUnit.SECONDS);
        }
    }

    @Test
    public void webSocketAnswersTextEchoesBinaryAndRefusesOtherSubprotocols() throws Exception {
        Client client = new Client("neklepat");
        client.socket.sendText("{\"method\":\"heartbeat\"}", true);
        assertEquals("{\"method\":\"heartbeatResponse\",\"data\":\"ok\",\"code\":200}", client.next());
        // an unknown method is only logged: the session goes on
        client.socket.sendText("{\"method\":\"nothing\"}", true);
        client.socket.sendBinary(ByteBuffer.wrap("ping".getBytes(StandardCharsets.UTF_8)), true);
        // The binary frame comes back with the server's suffix appended, and because it is the
        // next queued message, the unknown text method sent before it produced no reply.
        assertEquals("ping  OK Bing0!!!!", client.next());
        client.socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        try {
            // A client that offers no subprotocol fails its handshake.
            new Client();
            fail("a WebSocket without the neklepat subprotocol is refused");
        } catch (CompletionException expected) {
        }
    }

    @Test
    public void heartbeatOverPost() throws Exception {
        HttpResponse<String> response = post("/api1/", "{\"method\":\"heartbeat\"}");
        assertEquals(200, response.statusCode());
        assertEquals("{\"method\":\"heartbeatResponse\",\"data\":\"ok\",\"code\":200}", response.body());
    }

    @Test
    public void unknownMethodIsAServerError() throws Exception {
        // Over POST an unknown method gives HTTP status 500, unlike the WebSocket, where it is
        // only logged.
        assertEquals(500, post("/api1/", "{\"method\":\"nothing\"}").statusCode());
    }

    @Test
    public void setReadersRecordsTheReadersAndGetReadersListsThemOnTheUtcClock() throws Exception {
        // UTC hours taken before and after the call bracket the server's timestamp, so the check
        // still passes if the hour rolls over during the request.
        String before = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyyMMddHH"));
        String answer = post("/api1/", "{\"method\":\"setReaders\",\"data\":{\"reader\":[{\"id\":\"aa:aa:aa:aa:aa:01\"}]}}").body();
        String after = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyyMMddHH"));
        assertEquals(200, new JSONObject(answer).getInt("code"));

        String xml = get("/getReaders").body();
        java.util.regex.Matcher reader = java.util.regex.Pattern
                .compile("<reader id=\"aa:aa:aa:aa:aa:01\" lastOperation=\"setReaders\" lastTimestampUTC=\"(\\d{14})\"/>").matcher(xml);
        assertTrue(xml, reader.find());
        // The first ten digits of the 14-digit timestamp are the hour; for example, 20261210120000
        // gives 2026121012, which must equal the before or the after value.
        String hour = reader.group(1).substring(0, 10);
        assertTrue(hour, hour.equals(before) || hour.equals(after));
        // the development install lists the simulator reader from start-up
        assertTrue(xml, xml.contains("<reader id=\"ff:ff:ff:ff:ff:ff\" lastOperation=\"setReaders\""));
    }

    @Test
    public void getConfigAnswersTheReadersOfTheAisAndGetReadersShowsThem() throws Exception {
        JSONObject answer = new JSONObject(post("/api1/", "{\"method\":\"getConfig\"}").body());
        assertEquals("getConfigResponse", answer.getString("method"));
        assertEquals(200, answer.getInt("code"));
        JSONObject reader = answer.getJSONObject("data").getJSONArray("reader").getJSONObject(0);
        assertEquals(READER, reader.getString("id"));
        assertEquals("Recepce", reader.getString("name"));
        assertEquals("10", reader.getJSONArray("button").getJSONObject(0).getString("type_id"));

        assertEquals(200, newCard("CFG", READER));
        // Posting a card from the reader changes its entry to lastOperation newCard and adds the
        // AIS, the name and the button from getConfig; the pattern also fixes the attribute order.
        assertTrue(get("/getReaders").body().matches(".*<reader dbid=\"AIS1\" id=\"" + READER + "\" lastOperation=\"newCard\""
                + " lastTimestampUTC=\"\\d{14}\" name=\"Recepce\"><button caption=\"Vyšetření\" id=\"1\" typeId=\"10\"/>.*"));
    }

    @Test
    public void newCardIsStoredForTheDayAndSentToTheReadersAis() throws Exception {
        JSONObject answer = new JSONObject(post("/api1/", card("C1", READER).toString()).body());
        assertEquals("newCardResponse", answer.getString("method"));
        assertEquals(200, answer.getInt("code"));
        assertEquals("C1", answer.getJSONObject("data").getJSONObject("card").getString("oid"));

        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // Cards are stored one per file named by the local day in yyyyMMdd form, then the oid,
        // then .json, so this lookup uses local time, not UTC.
        JSONObject stored = new JSONObject(Files.readString(root.resolve("data/neklepat/" + today + ".C1.json")));
        assertEquals("Novák", stored.getJSONObject("data").getJSONObject("card").getString("surname"));
        // The card goes to the AIS that getConfig linked to the reader.
        assertEquals("AIS1", received("NeklepatNewCard", "C1").getString("dbid"));
        assertNotNull("a development install dumps the input first", received("DumpIn", "C1"));
        assertEquals("Jan", received("NeklepatNewCard", "C1").getJSONObject("input").getString("cardFirstName"));
    }

    @Test
    public void newCardCodesWhenNoAisTakesItOrTheReadersOwnAisFails() throws Exception {
        withoutAis1Functions(() -> {
            // With AIS1 holding no functions, a reader that no AIS knows gives 501, while the
            // configured reader whose own AIS refuses the call gives 500.
            assertEquals(501, newCard("C501", "bb:bb:bb:bb:bb:01"));
            assertEquals(500, newCard("C500", READER));
        });
    }

    @Test
    public void getCardAndGetImageAnswerTodaysCard() throws Exception {
        newCard("C2", READER);
        HttpResponse<String> cardResponse = get("/getCard/C2");
        assertEquals(200, cardResponse.statusCode());
        assertEquals("C2", new JSONObject(cardResponse.body()).getJSONObject("data").getJSONObject("card").getString("oid"));

        HttpResponse<byte[]> image = http.send(HttpRequest.newBuilder(URI.create(base + "/getImage/C2")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // getImage serves the stored base64 decoded to raw bytes under the image/jpeg content
        // type.
        assertEquals("image/jpeg", image.headers().firstValue("Content-Type").get());
        assertArrayEquals(JPEG, image.body());
        // An unknown oid gives 404 on both endpoints.
        assertEquals(404, get("/getCard/NOPE").statusCode());
        assertEquals(404, get("/getImage/NOPE").statusCode());
    }

    @Test
    public void setCardTakesAnEditOfTheStoredCardOnly() throws Exception {
        JSONObject card = card("C3", READER);
        card.getJSONObject("data").getJSONObject("card").put("notes", new JSONArray());
        post("/api1/", card.toString());
        JSONObject original = new JSONObject(get("/getCard/C3").body());
        // The edit starts from a copy of what getCard returned, so original matches the stored
        // card exactly.
        JSONObject edited = new JSONObject(original.toString());
        edited.getJSONObject("data").getJSONObject("card").put("surname", "Dvořák");
        String edit = new JSONObject().put("original", original).put("new", edited).toString();

        // On success the stored card takes the new surname with updated set to 1, and the same
        // edited card is sent to the AIS again.
        assertEquals("{\"success\":true}", post("/setCard/C3", edit).body());
        JSONObject stored = new JSONObject(get("/getCard/C3").body());
        assertEquals("Dvořák", stored.getJSONObject("data").getJSONObject("card").getString("surname"));
        assertEquals("1", stored.getString("updated"));
        JSONObject sent = received("NeklepatNewCard", "C3").getJSONObject("input");
        assertEquals("Dvořák", sent.getString("cardSurname"));
        assertEquals("1", sent.getString("updated"));

        // Sending the same edit again fails, because the stored card now holds Dvořák and updated
        // 1 and no longer matches original.
        JSONObject again = new JSONObject(post("/setCard/C3", edit).body());
        assertFalse(again.getBoolean("success"));
        assertEquals("Karta se v průběhu editace na serveru změnila.", again.getString("message"));

        JSONObject unknown = new JSONObject(post("/setCard/NOPE", edit).body());
        assertFalse(unknown.getBoolean("success"));
        assertEquals("Nenalezena požadovaná karta.", unknown.getString("message"));

        JSONObject current = new JSONObject(get("/getCard/C3").body());
        JSONObject renamed = new JSONObject(current.toString());
        renamed.getJSONObject("data").getJSONObject("card").put("surname", "Svoboda");
        // While AIS1 refuses every call, setCard reports failure even though original matches the
        // stored card.
        withoutAis1Functions(() -> {
            JSONObject refused = new JSONObject(post("/setCard/C3", new JSONObject().put("original", current).put("new", renamed).toString()).body());
            assertFalse(refused.getBoolean("success"));
            assertEquals("AIS kartu nepřijal, kód 500.", refused.getString("message"));
        });
    }

    @Test
    public void invalidateConfigPushesTheConfigToConnectedClientsUntilTheyClose() throws Exception {
        Client client = new Client("neklepat");
        // invalidateConfig pushes a config answer to each open WebSocket, and this client receives
        // it with code 200.
        assertEquals(200, get("/invalidateConfig").statusCode());
        assertEquals(200, new JSONObject((String) client.next()).getInt("code"));

        client.socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        // The server handles the close asynchronously, so the test polls up to fifty times at 100
        // ms intervals until invalidateConfig answers 410.
        int status = 0;
        for (int i = 0; i < 50 && status != 410; i++) {
            Thread.sleep(100);
            status = get("/invalidateConfig").statusCode();
        }
        assertEquals(410, status);
    }

    @Test
    public void vacuumDeletesCardsNotFromToday() throws Exception {
        Path dataDir = Files.createDirectories(root.resolve("data/neklepat"));
        DateTimeFormatter day = DateTimeFormatter.ofPattern("yyyyMMdd");
        // File names use the local day, so yesterday's file must be deleted and today's kept.
        Path old = Files.writeString(dataDir.resolve(LocalDate.now().minusDays(1).format(day) + ".OLD.json"), "{}");
        Path fresh = Files.writeString(dataDir.resolve(LocalDate.now().format(day) + ".NEW.json"), "{}");

        // run is called directly on a new archive built over the same webapp directory, without
        // waiting for any timer.
        new CardArchive(new OperatingSystemOperations(), new WarPathResolver(war.toString())).run();

        assertFalse(Files.exists(old));
        assertTrue(Files.exists(fresh));
    }

    @Test
    public void shutdownStopsTheVacuumTimer() throws Exception {
        // Threads alive beforehand are recorded, so that the Timer- thread started by the second
        // webapp can be told apart from the first webapp's.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        Server second = startWebapp();
        Thread timer = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("Timer-") && !before.contains(thread)).findFirst().get();
        // Stopping the webapp must end its timer thread; join waits up to five seconds for that.
        second.stop();
        timer.join(5000);
        assertFalse(timer.isAlive());
    }
}

/*
 * Stand-in for the CGM server core's G2 HTTP API: the host program cannot be had here, so this small server
 * takes its place for runs and tests. It is not part of Neklepat.
 *
 * It listens on 127.0.0.1:12382. GET /servercore/G2/GetAisList lists the AIS databases of its data file
 * (stubs/cgmserver/g2data.json); POST /servercore/G2/G2Invoke {"dbid","func","input"} runs a G2 function that
 * the AIS holds ("functions" in the data file): NeklepatGetConfig answers the AIS's readers, any other function
 * (NeklepatNewCard, DumpIn) records the input it got and answers {"responseCode":"200"}. An AIS or a function
 * that the data file does not hold gets a 404.
 *
 * Run: java -cp <org.json jar> stubs/cgmserver/src/cgmserver/CgmServerStandIn.java [data file]
 */
package cgmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CgmServerStandIn {
    /** the AIS databases: {"ais":[{"dbid","functions":[..],"reader":[..]}]} */
    public final JSONObject data;
    /** the calls recorded by NeklepatNewCard and DumpIn, each {"dbid","func","input"} */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public CgmServerStandIn(Path dataFile) throws IOException {
        data = new JSONObject(Files.readString(dataFile));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 12382), 0);
        server.createContext("/servercore/G2/GetAisList", this::getAisList);
        server.createContext("/servercore/G2/G2Invoke", this::invoke);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new CgmServerStandIn(Paths.get(args.length > 0 ? args[0] : "stubs/cgmserver/g2data.json"));
        System.out.println("CGM server stand-in: G2 API on http://127.0.0.1:12382/servercore/G2/");
    }

    public void stop() {
        server.stop(0);
    }

    private void getAisList(HttpExchange exchange) throws IOException {
        JSONArray aisinfos = new JSONArray();
        for (Object ais : data.getJSONArray("ais")) {
            aisinfos.put(new JSONObject().put("dbid", ((JSONObject) ais).getString("dbid")));
        }
        reply(exchange, 200, new JSONObject().put("aisinfos", aisinfos));
    }

    private void invoke(HttpExchange exchange) throws IOException {
        JSONObject call = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String func = call.getString("func");
        JSONObject ais = null;
        for (Object candidate : data.getJSONArray("ais")) {
            if (((JSONObject) candidate).getString("dbid").equals(call.getString("dbid"))) {
                ais = (JSONObject) candidate;
            }
        }
        if (ais == null || !ais.getJSONArray("functions").toList().contains(func)) {
            reply(exchange, 404, new JSONObject().put("error", "AIS " + call.getString("dbid") + " does not hold " + func));
        } else if ("NeklepatGetConfig".equals(func)) {
            reply(exchange, 200, new JSONObject().put("responseCode", "200").put("reader", ais.optJSONArray("reader", new JSONArray())));
        } else {
            received.add(call);
            System.out.println("CGM server stand-in: " + call);
            reply(exchange, 200, new JSONObject().put("responseCode", "200"));
        }
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(bytes);
        }
    }
}

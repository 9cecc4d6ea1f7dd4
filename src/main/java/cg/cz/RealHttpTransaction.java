/*
 * Sends HTTP requests and returns response bodies as UTF-8 text. A POST sends a JSON body and
 * returns the reply only on status 200, otherwise null, while a GET returns the body directly.
 * Each call opens its own connection, logs entry and exit at debug level and disconnects in
 * finally.
 */
package cg.cz;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealHttpTransaction implements IHttpServer {
    private static final Logger log = LoggerFactory.getLogger(RealHttpTransaction.class);

    @Override
    public String executePost(String url, String inputData) throws IOException {
        log.debug(String.format("+executePost:%s|%s", url, inputData));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Must be set before getOutputStream, which otherwise refuses to supply a stream for
            // the body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(inputData.getBytes(StandardCharsets.UTF_8));
            }
            // an AIS that does not support the function does not answer 200
            String result = null;
            // Reading the status completes the request, and any code other than 200 gives null
            // rather than an exception.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                result = readBody(connection);
            }
            log.debug(String.format("-executePost:%s|%s", url, result));
            return result;
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public String executeGet(String url) throws IOException {
        log.debug(String.format("+executeGet:%s", url));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // No method is set, so the request is a GET, and an error status makes getInputStream
            // throw IOException.
            String result = readBody(connection);
            log.debug(String.format("-executeGet:%s|%s", url, result));
            return result;
        } finally {
            connection.disconnect();
        }
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        try (InputStream inputStream = connection.getInputStream()) {
            // readAllBytes reads to end of stream, so the whole body is held in memory.
            return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

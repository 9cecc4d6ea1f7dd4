/*
 * Abstracts HTTP GET and POST calls, each returning a string result for a URL.
 */
package cg.cz;

import java.io.IOException;

public interface IHttpServer {
    String executePost(String url, String inputData) throws IOException;

    String executeGet(String url) throws IOException;
}

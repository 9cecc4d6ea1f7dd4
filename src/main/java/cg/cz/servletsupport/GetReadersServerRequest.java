/*
 * Marker request with no data, returned by ServerDispatcher for the /getReaders servlet path.
 */
package cg.cz.servletsupport;

public class GetReadersServerRequest implements IServerRequest {
  public GetReadersServerRequest() {}
}

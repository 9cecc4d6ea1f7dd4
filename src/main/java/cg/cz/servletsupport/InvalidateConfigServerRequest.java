/*
 * Marker request with no data, returned by ServerDispatcher for the /invalidateConfig servlet
 * path.
 */
package cg.cz.servletsupport;

public class InvalidateConfigServerRequest implements IServerRequest {
  public InvalidateConfigServerRequest() {}
}

/*
 * Maps a servlet path to a request object by exact match against four fixed paths, and returns
 * null for a null or unmatched path. For the image and card paths it also cuts the card id out of
 * the request URI.
 */
package cg.cz.servletsupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerDispatcher {
  private static final Logger log = LoggerFactory.getLogger(ServerDispatcher.class);

  static public IServerRequest dispatch(String contextPath, String servletPath, String requestURI){
    log.debug(String.format("+dispatch:%s|%s|%s", contextPath, servletPath, requestURI));
    String GETIMAGE_PREFIX = "/getImage";
    String GETCARD_PREFIX = "/getCard";
    String GETREADERS_PREFIX = "/getReaders";
    String INVALIDATECONFIG_PREFIX = "/invalidateConfig";
    
    IServerRequest result = null ;

    if (servletPath != null) {
      if (GETREADERS_PREFIX.equals(servletPath)) {
        result = new GetReadersServerRequest();
      }
      else if (INVALIDATECONFIG_PREFIX.equals(servletPath)) {
        result = new InvalidateConfigServerRequest();
      }
      else if (GETIMAGE_PREFIX.equals(servletPath)) {
        // Skips the context path, the servlet path and one slash. For example, "/app", "/getImage"
        // and "/app/getImage/42" give 4+9+1=14 and cardId "42". The URI must be at least that
        // long, or substring throws.
        String cardId =requestURI.substring(contextPath.length()+servletPath.length()+"/".length()) ;
        log.debug(String.format("cardId:%s", cardId));
        result = new GetImageServerRequest(cardId);
      }
      else if (GETCARD_PREFIX.equals(servletPath)) {
        String cardId =requestURI.substring(contextPath.length()+servletPath.length()+"/".length()) ;
        log.debug(String.format("cardId:%s", cardId));
        result = new GetCardServerRequest(cardId);
      }
    }

    log.debug(String.format("-dispatch:%s|%s", servletPath, result == null ? "" : result.toString()));
    return result;
  }

}

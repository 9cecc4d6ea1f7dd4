/*
 * Notifies a server that a reader MAC address appeared in a request.
 */
package cg.cz.procedure;

public interface INeklepatServer {


	 void UpdateReader(String macAddress,String source);
	
}

/*
 * Receives the reader configurations that the get-config procedure merged from AIS replies.
 */
package cg.cz.procedure;

import cg.cz.procedure.getConfig.ReaderConfiguration;

public interface INeklepatServerConfig {

	 void UpdateReaderConfiguration(ReaderConfiguration[] configuredReaders);
	
}

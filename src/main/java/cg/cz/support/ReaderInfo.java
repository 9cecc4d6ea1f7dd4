/*
 * Bundles a reader activity record with a reader configuration so both travel as one value;
 * neither is checked for null.
 */
package cg.cz.support;

import cg.cz.procedure.getConfig.ReaderConfiguration;

public class ReaderInfo {
	ReaderActivity activity;
	ReaderConfiguration configuration;
	
	public ReaderInfo(ReaderActivity activity, ReaderConfiguration configuration) {
		this.activity = activity;
		this.configuration = configuration;
	}
	public ReaderActivity getActivity() {
		return this.activity;
	}
	public ReaderConfiguration getConfiguration() {
		return this.configuration;
	}
}

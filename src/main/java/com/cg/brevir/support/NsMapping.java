/*
 * Holds a namespace prefix and URI pair, readable only through package-private getters.
 */
package com.cg.brevir.support;

public class NsMapping {
	String prefix;
	String nsUri;
	
	public NsMapping(String prefix, String nsUri) {
		this.nsUri=nsUri;
		this.prefix=prefix;
	}
	
	String getPrefix() {
		return this.prefix;
	}
	
	String getNsUri() {
		return this.nsUri;
	}
}

/*
 * Records a reader's MAC address and function together with its UTC creation time as a
 * fourteen-digit string.
 */
package cg.cz.support;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class ReaderActivity{
	String mac;
	String timestamp;
	String function;
	
	public ReaderActivity(String mac, String function) {
		ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC);   
		// Fixed-width digits without separators, so equal-length timestamps sort as text in time
		// order.
		this.timestamp = utc.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
		this.mac = mac;
		this.function = function;
	}
	public String getFunction() {
		return this.function;
	}
	public String getMacAddress() {
		return this.mac;
	}
	public String getTimestamp() {
		return this.timestamp;
	}
}

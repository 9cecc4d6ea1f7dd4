/*
 * Pairs image bytes with an integer shift, set at construction and exposed through getters.
 */
package cg.cz.support;

public class CardInfo {
	private byte[] imageData;
	private int shift;
	
	public CardInfo(byte[] imageData, int shift) {
		this.imageData=imageData;
		this.shift=shift;
	}

	public byte[] getImageData() {
		return this.imageData;		
	}
	public int getShift() {
		return this.shift;
	}
	
}

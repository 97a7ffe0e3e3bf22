/*
 * Checked exception for a link count a command cannot handle. It carries the supported maximum and
 * the count supplied, so callers can build a detailed failure message.
 */
package se.tortevio.pricerlabel.cmdfactory;

public class UnsupportedNumberOfLinksException extends Exception {
	
	
	private static final long serialVersionUID = 1L;
	private final int maxSupported;
	private final int supplied;
	
	public UnsupportedNumberOfLinksException(String info, int maxSupported, int supplied){
		super(info);
		this.maxSupported = maxSupported;
		this.supplied = supplied;
	}
	
	public int getMaxSupported() {
		return maxSupported;
	}
	
	
	public int getSupplied() {
		return supplied;
	}
	
}

/*
 * Holds the checksums last sent for a register alongside pending new ones. setNewChecksums stages
 * a pair and marks it changed, and commitChanges copies the staged pair over the last-sent pair
 * only when a pair was staged.
 */
package se.tortevio.pricerlabel.d1;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;

@Data
public class D1RegisterChecksumHelper {
	private int lastSentESLChecksum;
	@Getter(AccessLevel.PRIVATE)
	private int newESLChecksum;
	
	private String lastSentChecksum;
	@Getter(AccessLevel.PRIVATE)
	private String newChecksum;
	
	private boolean checksumChanged = false;
	
	public D1RegisterChecksumHelper(String lastSentChecksum, int lastSentESLChecksum) {
		this.lastSentChecksum = lastSentChecksum;
		this.lastSentESLChecksum = lastSentESLChecksum;
	}
	
	public void setNewChecksums(String newChecksum , int newESLChecksum) {
		this.newChecksum = newChecksum;
		this.newESLChecksum = newESLChecksum;
		this.checksumChanged = true;
	}
	
	public void commitChanges() {
		if (this.checksumChanged) {
			this.lastSentChecksum   = this.newChecksum;
			this.lastSentESLChecksum = this.newESLChecksum;
		}
	}
}

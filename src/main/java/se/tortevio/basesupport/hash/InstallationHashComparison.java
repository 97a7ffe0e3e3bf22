/*
 * Records one comparison against the previous hash index: the files that were modified, the files
 * that were added, why the comparison was made and when. compareFileHashes creates instances, and
 * InstallationHash stores them in its history. The no-arg constructor and setters support
 * rebuilding from JSON. Equality and hashing cover all five instance fields.
 */
package se.tortevio.basesupport.hash;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class InstallationHashComparison implements Serializable {

	private static final long serialVersionUID = 578801541118494857L;

	/**
	 * An instance copy of the class constant, separate from serialVersionUID. Legacy serialized
	 * entries without this field read back as 0, and readOldHistory stamps them through
	 * updateSerialVUID.
	 */
	private long serialVUID;
	
	/**
	 * What has changed in relation to the previous hash-index.
	 */
	private List<HashFile> modified;

	/**
	 * What is new in relation to the previous hash-index.
	 */
	private List<HashFile> added;

	/**
	 * Why was this hash created? Installation or update.
	 */
	private UpdateReason reason;

	/**
	 * When this comparison was created.
	 */
	private Date date;
	
	
	/**
	 * Why was this hash created?
	 *
	 */
	public enum UpdateReason {

		/**
		 * At the time of installation.
		 */
		INSTALL,

		/**
		 * Before an update is applied.
		 */
		B4_APPLY_UPDATE
		
	}

	/**
	 * @param reason
	 * @param modified
	 * @param added
	 */
	public InstallationHashComparison(UpdateReason reason, List<HashFile> modified, List<HashFile> added) {
		super();
		this.modified = modified;
		this.added = added;
		this.reason = reason;
		// Captured at construction, so it is the comparison time. A JSON read restores it through
		// setDate.
		this.date = new Date();
		this.serialVUID = 578801541118494857L;
	}

	public void updateSerialVUID() {
		serialVUID = 578801541118494857L;
	}

	/**
	 * Simple toString
	 */
	@Override
	public String toString(){
		// Lists the paths one per line under each label.
		return "modified :\n"+modified.stream().map(file -> file.getDfile().getAbsolutePath()).collect(Collectors.joining("\n"))+
				"added :\n"+added.stream().map(file -> file.getDfile().getAbsolutePath()).collect(Collectors.joining("\n"))+"\n";
	}

	public long getSerialVUID() {
		return serialVUID;
	}

	public List<HashFile> getModified() {
		return modified;
	}

	public List<HashFile> getAdded() {
		return added;
	}

	public UpdateReason getReason() {
		return reason;
	}

	public Date getDate() {
		return date;
	}

	public void setSerialVUID(long tmpSerialVUID) {
		this.serialVUID = tmpSerialVUID;
	}

	public void setModified(List<HashFile> tmpModified) {
		this.modified = tmpModified;
	}

	public void setAdded(List<HashFile> tmpAdded) {
		this.added = tmpAdded;
	}

	public void setReason(UpdateReason tmpReason) {
		this.reason = tmpReason;
	}

	public void setDate(Date tmpDate) {
		this.date = tmpDate;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof InstallationHashComparison)) {
			return false;
		}
		InstallationHashComparison other = (InstallationHashComparison) o;
		if (!other.canEqual(this)) {
			return false;
		}
		// Every field takes part, including date, so two comparisons with the same lists made at
		// different milliseconds are unequal.
		if (getSerialVUID() != other.getSerialVUID()) {
			return false;
		}
		List<HashFile> thisModified = getModified();
		List<HashFile> otherModified = other.getModified();
		if (thisModified == null ? otherModified != null : !thisModified.equals(otherModified)) {
			return false;
		}
		List<HashFile> thisAdded = getAdded();
		List<HashFile> otherAdded = other.getAdded();
		if (thisAdded == null ? otherAdded != null : !thisAdded.equals(otherAdded)) {
			return false;
		}
		UpdateReason thisReason = getReason();
		UpdateReason otherReason = other.getReason();
		if (thisReason == null ? otherReason != null : !thisReason.equals(otherReason)) {
			return false;
		}
		Date thisDate = getDate();
		Date otherDate = other.getDate();
		if (thisDate == null ? otherDate != null : !thisDate.equals(otherDate)) {
			return false;
		}
		return true;
	}

	protected boolean canEqual(Object o) {
		return o instanceof InstallationHashComparison;
	}

	@Override
	public int hashCode() {
		int result = 1;
		long thisSerialVUID = getSerialVUID();
		// Folds the 64-bit value into an int by XOR-ing its high and low halves.
		result = result * 59 + (int) (thisSerialVUID >>> 32 ^ thisSerialVUID);
		List<HashFile> thisModified = getModified();
		result = result * 59 + (thisModified == null ? 43 : thisModified.hashCode());
		List<HashFile> thisAdded = getAdded();
		result = result * 59 + (thisAdded == null ? 43 : thisAdded.hashCode());
		UpdateReason thisReason = getReason();
		result = result * 59 + (thisReason == null ? 43 : thisReason.hashCode());
		Date thisDate = getDate();
		result = result * 59 + (thisDate == null ? 43 : thisDate.hashCode());
		return result;
	}

	/**
	 * Leaves every field null or zero until the setters fill them.
	 */
	public InstallationHashComparison() {}

}

/*
 * Records a data generator's description and the identity hash code of its lock, or only an error
 * text. The chosen constructor decides which fields are set.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;

import lombok.Data;

@Data
public class DiagnosticsInfoDataGenerator implements Serializable {
	
	private String dataGenerator;
	private int idHashCodeDataGenLock;
	private String nullPtrErrorInfo;
	
	public DiagnosticsInfoDataGenerator(String dataGenerator, int idHashCodeDataGenLock) {
		this.dataGenerator = dataGenerator;
		this.idHashCodeDataGenLock = idHashCodeDataGenLock;
	}
	
	/**
	 * The lock hash stays 0 here, and dataGenerator stays null.
	 */
	public DiagnosticsInfoDataGenerator(String nullPtrErrorInfo ) {
		this.nullPtrErrorInfo = nullPtrErrorInfo;
	}
}

package se.tortevio.infrastructure.basestation.ir.commands;

/**
 * Enum for supported transceiver params.
 */
public enum TransceiverParams {
	/**
	 * Codes are set explicitly, so reordering or inserting constants does not change what is sent.
	 * Gaps in the numbering are codes with no constant here.
	 */
	TRXPAR_LEDS(2), // LED control
	TRXPAR_SWID(3), // Software ID
	TRXPAR_HWID(5), // Hardware ID (only older transceivers)
	TRXPAR_TYPE(7), // Transceiver type code
	TRXPAR_RXTXCTL(9), // Rx/Tx control
	TRXPAR_TESTMODE(11), // Test mode
	TRXPAR_PROT(12), // Protections and limitations
	TRXPAR_THRESH(15), // Threshold
	TRXPAR_IQOFFSET(17), // IQ offsets
	TRXPAR_STATUS(18), // Status (counters)
	TRXPAR_TRSHMULT(19), //Threshold multiplier (correction hierarchy > 3)
	TRXPAR_STAT1(20), // Transceiver statistics
	TRXPAR_STAT2(21),
	TRXPAR_STAT3(22),
	TRXPAR_STAT4(23),
	TRXPAR_STAT5(24),
	TRXPAR_STAT6(25),
	TRXPAR_STAT7A(26),
	TRXPAR_STAT7B(27),
	TRXPAR_STAT8(28),
	TRXPAR_STAT9(29),
	TRXPAR_STAT10(30),
	TRXPAR_STAT11(31),
	TRXPAR_STAT12A(32),
	TRXPAR_STAT12B(33),
	TRXPAR_DELAY(34),
	TRXPAR_DEBUG(35),
	TRXPAR_LEDCHAIN(36),
	TRXPAR_HWSTATUS(37), // Hardware status (curr, temp)
	TRXPAR_PWRMIN(38), // Power threshold for recovery
	TRXPAR_DDSVAL(39), // Current PLP DDS setting
	TRXPAR_PWMVAL(40), // Current PWM setting (0-255)
	TRXPAR_IRDUTYVAL(41), // Current setting (0-4095) corresponds to 0-100%
	TRXPAR_DCOFFSET(42),
	TRXPAR_DISPLAY(43), //Display control
	TRXPAR_PLDVERSION(44), //PLD Version
	TRXPAR_CORRECTIONTABLEON(49),
	TRXPAR_RXDATA(65), //Read the received range data bytes
	TRXPAR_NDLEV(67), //Read the received ND levels
	TRXPAR_TRXNAME(86),
	TRXPAR_C3MODE(89), // Read/write the transceiver C3 mode
	TRXPAR_HWID_REAL(96), // Hardware ID (for 64-bit)
	;

	private int value;

	/**
	 * Constructor.
	 * 
	 * @param value
	 *            The value for this transceiver frame type.
	 */
	private TransceiverParams(int value) {
		this.value = value;
	}

	/**
	 * Get value as byte type.
	 * 
	 * @return The byte value for this transceiver type.
	 */
	public byte getValue() {
		// Narrowed to a byte. Every code here is at most 96 and fits, but a code above 127 would
		// be sent as a negative byte.
		return((byte) value);
	}

}

package se.tortevio.pricerlabel.exception;

/**
 * Thrown when a field value cannot be turned into the segment bits of a segment label; the type
 * tells why.
 */
public class SegmentDataGenerationException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum GenerationErrorType {
		/** The value holds more characters than the device field shows. */
		DataTooLong,
		/** The value holds a character the device field cannot show. */
		InvalidCharacter
	}

	private final GenerationErrorType type;

	public SegmentDataGenerationException(GenerationErrorType type, String message) {
		super(message);
		this.type = type;
	}

	public GenerationErrorType getType() {
		return type;
	}

}

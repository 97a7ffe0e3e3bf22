/*
 * Holds four final LED flags fixed at construction plus one derived query; Lombok @Data generates
 * accessors, equals, hashCode and toString.
 */
package se.tortevio.framecodec.dmdata.factories;

import java.beans.ConstructorProperties;

import lombok.Data;

@Data
public class LedControl {
	private final boolean enableLedControl;
	private final boolean enableLed;
	private final boolean strongLed;
	private final boolean forceLedOff;

	@ConstructorProperties({ "enableLedControl", "enableLed", "strongLed", "forceLedOff" })
	public LedControl(final boolean enableLedControl, final boolean enableLed, final boolean strongLed,
			final boolean forceLedOff) {
		this.enableLedControl = enableLedControl;
		this.enableLed = enableLed;
		this.strongLed = strongLed;
		this.forceLedOff = forceLedOff;
	}

	/**
	 * True when enableLed or forceLedOff is set, whatever enableLedControl and strongLed hold;
	 * e.g. enableLed false with forceLedOff true gives true.
	 */
	public boolean isLedActive() {
		return this.enableLed || this.forceLedOff;
	}
}

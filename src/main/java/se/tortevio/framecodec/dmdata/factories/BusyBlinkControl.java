/*
 * Holds two final boolean flags fixed at construction; Lombok @Data generates getters, equals,
 * hashCode and toString, and @ConstructorProperties exposes the argument names to bean tools.
 */
package se.tortevio.framecodec.dmdata.factories;

import java.beans.ConstructorProperties;

import lombok.Data;

@Data
public class BusyBlinkControl {
	private final boolean enableBusyBlinkControl;
	private final boolean enableBusyBlink;

	@ConstructorProperties({ "enableBusyBlinkControl", "enableBusyBlink" }) public BusyBlinkControl(
			final boolean enableBusyBlinkControl, final boolean enableBusyBlink) {
		this.enableBusyBlinkControl = enableBusyBlinkControl;
		this.enableBusyBlink = enableBusyBlink;
	}
}

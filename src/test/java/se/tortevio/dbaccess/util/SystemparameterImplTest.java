/*
 * Checks that getHoursAsMilliseconds works in long arithmetic, with getInt stubbed to return 720
 * for any key.
 */
package se.tortevio.dbaccess.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import se.tortevio.basesupport.util.SystemParameters;

public class SystemparameterImplTest {

	/**
	 * A thirty-day window in hours is given in milliseconds without overflow.
	 */
	@Test
	public void thirtyDaysOfHoursAreGivenInMilliseconds() {
		SystemparameterImpl parameters = new SystemparameterImpl() {
			@Override
			public int getInt(SystemParameters key) {
				return 720;
			}
		};

		// 720 × 3,600,000 ms = 2,592,000,000, beyond the int maximum of 2,147,483,647.
		assertEquals(2592000000L, parameters.getHoursAsMilliseconds(SystemParameters.NORMAL_ROAMING_INTERVAL_HOURS));
	}
}

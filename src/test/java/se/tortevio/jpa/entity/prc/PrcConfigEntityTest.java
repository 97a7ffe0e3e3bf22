package se.tortevio.jpa.entity.prc;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration;

public class PrcConfigEntityTest {

	/**
	 * A stored configuration is read back with the dummy flag it was saved with.
	 */
	@Test
	public void aReloadedConfigurationKeepsItsDummyFlag() {
		PricerPrcConfiguration configuration = PricerPrcConfiguration.getCustomerConfiguration("Store", "Store setup");
		configuration.setDummy(true);

		assertTrue(new PrcConfigEntity(configuration).convertToModel().isDummy());
	}
}

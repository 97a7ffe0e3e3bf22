/*
 * Contract for owning an optional data generator: setting and getting it, running it to generate
 * data, and asking whether data is available.
 */
package se.tortevio.plframetransmission.request;

import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;

public interface DataGeneratorHandling {

	PLFTDataGenerator getDataGenerator();

	void generateData();

	void setDataGenerator(PLFTDataGenerator dataGenerator);

	boolean hasData();

}

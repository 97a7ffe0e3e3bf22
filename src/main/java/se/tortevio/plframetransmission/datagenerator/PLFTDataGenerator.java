/*
 * Contract for generators that build frames for a request and report whether they chain them.
 */
package se.tortevio.plframetransmission.datagenerator;

import se.tortevio.plframetransmission.request.PLFTRequest;

public interface PLFTDataGenerator
{
    void generate();

    boolean isChained();

    void setPlftRequest(PLFTRequest plftRequest);
}

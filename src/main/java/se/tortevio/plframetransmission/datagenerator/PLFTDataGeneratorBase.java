/*
 * Holds the request that every concrete generator reads inside generate(). The constructor and
 * setPlftRequest both write the same protected field, so a generate() call after setPlftRequest
 * builds frames for the new request.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.beans.ConstructorProperties;

import se.tortevio.plframetransmission.request.PLFTRequest;

public abstract class PLFTDataGeneratorBase implements PLFTDataGenerator {
    
    public final static byte DEFAULT_CODE = 0x60; 
    
    protected PLFTRequest plftRequest;
    
    /**
     * Names the single constructor parameter "plftRequest" so bean tooling can map it to the
     * property of that name.
     */
    @ConstructorProperties("plftRequest")
    public PLFTDataGeneratorBase(PLFTRequest plftRequest) {
        this.plftRequest = plftRequest;
    }

    @Override
    public void setPlftRequest(PLFTRequest plftRequest) {
        this.plftRequest = plftRequest;
    }

}

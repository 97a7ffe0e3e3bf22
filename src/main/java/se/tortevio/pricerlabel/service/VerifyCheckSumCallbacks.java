/*
 * Lifecycle callbacks for a checksum request in which every stage hook does nothing except the
 * post-check-post-commit hook. That hook reacts only to a request dropped due to roaming: it finds
 * the checksum command data carried by the request and sets that checksum's state to UNKNOWN
 * through the ChecksumService bean. All other outcomes leave the checksum state to be set
 * elsewhere.
 */
package se.tortevio.pricerlabel.service;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.general.ChecksumState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.pricerlabel.PLLifeCycleCallbacks;
import se.tortevio.pricerlabel.request.PLRequestTypeDataChecksum;

/**
 * The Class VerifyCheckSumCallbacks.
 */
public class VerifyCheckSumCallbacks extends PLLifeCycleCallbacks {

	private static final Logger log = LogManager.getLogger(VerifyCheckSumCallbacks.class);
	
	/* (non-Javadoc)
	 * @see se.tortevio.pricerlabel.PLLifeCycleCallbacks#afterTransmissionCallback(se.tortevio.pricerlabel.PLLifeCycleCallbacks.AfterTransmissionResponse)
	 */
	@Override
	protected void afterTransmissionCallback(AfterTransmissionResponse e) {
		
	}

	/* (non-Javadoc)
	 * @see se.tortevio.pricerlabel.PLLifeCycleCallbacks#transmissionStartedCallback(se.tortevio.pricerlabel.PLLifeCycleCallbacks.TransmissionStartedResponse)
	 */
	@Override
	protected void transmissionStartedCallback(TransmissionStartedResponse e) {
		
	}

	/* (non-Javadoc)
	 * @see se.tortevio.pricerlabel.PLLifeCycleCallbacks#beforeTransmissionCallback(se.tortevio.pricerlabel.PLLifeCycleCallbacks.BeforeTransmissionResponse)
	 */
	@Override
	protected void beforeTransmissionCallback(BeforeTransmissionResponse e) {
		
	}

	/* (non-Javadoc)
	 * @see se.tortevio.pricerlabel.PLLifeCycleCallbacks#postChecksCallback(se.tortevio.pricerlabel.PLLifeCycleCallbacks.PostCheckResponse)
	 */
	@Override
	protected void postChecksCallback(PostCheckResponse e) {
		
	}

	/* (non-Javadoc)
	 * @see se.tortevio.pricerlabel.PLLifeCycleCallbacks#postCheckPostCommitCallback(se.tortevio.pricerlabel.PLLifeCycleCallbacks.PostCheckPostCommitResponse)
	 */
	@Override
	protected void postCheckPostCommitCallback(PostCheckPostCommitResponse e) {
		
		// Only this one result code is handled; a normal success or any failure code passes
		// through without touching the checksum state.
		if(e.getResultCode() == ResultCode.SUCCESS_REQUEST_DROPPED_DUE_TO_ROAMING){
			// findCommandData yields an Optional, so a request that carries no checksum data does
			// nothing. The ChecksumService is looked up from the application context at the time
			// of the call, not held in a field.
			getPlRequest().findCommandData(PLRequestTypeDataChecksum.class).ifPresent(checksum->
				PricerApplicationContextHolder.getBean(ChecksumService.class)
				.setState(checksum.getId(),ChecksumState.UNKNOWN));
		}
		
		
	}

}

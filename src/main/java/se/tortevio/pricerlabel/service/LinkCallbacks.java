/*
 * Back-office lifecycle callbacks for one ESL that pass every hook to the superclass. After
 * post-checks, they also record the result code and release a semaphore so a waiting thread can
 * read it. Lombok's @Data generates accessors, equals, hashCode and toString for the semaphore and
 * the result code.
 */
package se.tortevio.pricerlabel.service;

import java.util.concurrent.Semaphore;

import lombok.Data;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.backoffice.BackOfficePlLifeCycleCallbacks;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.pricerlabel.PLLifeCycleCallbacks;

@Data
public class LinkCallbacks extends BackOfficePlLifeCycleCallbacks {

    private Semaphore semaphore;
    private ResultCode resultCode;

    public LinkCallbacks(ValidESLBarcode barcode, Semaphore semaphore) {
        // The server status service is fetched from the static application context holder, so that
        // context must be running before construction; the first two superclass arguments are
        // null.
        super(null, null, barcode, PricerApplicationContextHolder.getBean(ServerStatusServiceInternal.class));
        this.semaphore = semaphore;
    }

    @Override
    protected void afterTransmissionCallback(PLLifeCycleCallbacks.AfterTransmissionResponse response) {
        super.afterTransmissionCallback(response);
    }

    @Override
    protected void transmissionStartedCallback(PLLifeCycleCallbacks.TransmissionStartedResponse response) {
        super.transmissionStartedCallback(response);
    }

    @Override
    protected void beforeTransmissionCallback(PLLifeCycleCallbacks.BeforeTransmissionResponse response) {
        super.beforeTransmissionCallback(response);
    }

    @Override
    protected void postChecksCallback(PLLifeCycleCallbacks.PostCheckResponse response) {
        super.postChecksCallback(response);
        // Once a successful code is stored, later post-check responses are ignored and no further
        // permit is released. While no code, or only a failed one, is stored, each response
        // overwrites it and releases one permit.
        if (resultCode == null || !resultCode.isSuccess()) {
            resultCode = response.getResultCode();
            semaphore.release();
        }
    }

    @Override
    protected void postCheckPostCommitCallback(PLLifeCycleCallbacks.PostCheckPostCommitResponse response) {
        super.postCheckPostCommitCallback(response);
    }


}

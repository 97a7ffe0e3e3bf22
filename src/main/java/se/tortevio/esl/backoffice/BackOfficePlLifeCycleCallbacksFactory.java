/*
 * Builds BackOfficePlLifeCycleCallbacks instances and gives each the shared server status service.
 * The overloads differ in what they know: command and entry ids without a barcode, a barcode with
 * no ids, or ids copied from existing callbacks onto a new barcode. The last case needs a fresh
 * instance because a callbacks object never replaces its barcode.
 */
package se.tortevio.esl.backoffice;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;

@Component("BackOfficePlLifeCycleCallbacksFactory")
public class BackOfficePlLifeCycleCallbacksFactory {

    @Autowired
    private ServerStatusServiceInternal serverStatusService;
    
    public BackOfficePlLifeCycleCallbacks create(Long backOfficeCommandId, Long backofficeUpdateEntryId) {
        // With a null barcode, nothing is counted or recorded until setBarcode is called later.
        return new BackOfficePlLifeCycleCallbacks(backOfficeCommandId, backofficeUpdateEntryId, null, serverStatusService);
    }

    public BackOfficePlLifeCycleCallbacks create(BackOfficePlLifeCycleCallbacks oldBackofficePlLifeCycleCallbacks, ValidESLBarcode newValidESLBarcode) {
        return new BackOfficePlLifeCycleCallbacks(
                oldBackofficePlLifeCycleCallbacks.getBackofficeCommandId(),
                oldBackofficePlLifeCycleCallbacks.getBackofficeUpdateEntryId(),
                newValidESLBarcode,
                serverStatusService
        );
    }

    public BackOfficePlLifeCycleCallbacks create(ValidESLBarcode validBarcodeForIntermediateResult) {
        // Without ids, setBarcode only bumps the queued counter, and post-check results are
        // ignored.
        return new BackOfficePlLifeCycleCallbacks(null, null, validBarcodeForIntermediateResult, serverStatusService);
    }

    BackOfficePlLifeCycleCallbacks create(BackOfficeCommandEntry backofficeCommandEntry) {

        // The entry must have a command, because its id is read here.
        Long backOfficeCommandId = backofficeCommandEntry.getBackOfficeCommand().getId();
        Long backOfficeCommandEntryId = backofficeCommandEntry.getId();

        return create(backOfficeCommandId, backOfficeCommandEntryId);
    }
}

/*
 * Queues a label barcode for cloud upload only when the store has a cloud registration value and
 * the label's default driver is not an IR key display. The check and the save run in one
 * transaction. The license annotation ties the call to the hidden cloud items feature.
 */
package se.tortevio.esl.cloud;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.type.DeviceCapabilityReader;
import se.tortevio.jpa.entity.CloudLabelUpdateRequest;
import se.tortevio.license.LicenseFeature;
import se.tortevio.license.LicenseRequired;

@Service("CloudLabelUpdateService")
public class CloudLabelUpdateServiceImpl implements CloudLabelUpdateService {
    private static final Logger log = LogManager.getLogger(CloudLabelUpdateServiceImpl.class);

    /**
     * Holds the DAO rather than the Spring Data repository, despite the field name, so saves go
     * through the DAO's transactional save.
     */
    private  CloudLabelUpdateRequestDao cloudLabelUpdateRequestRepository;
    private  SystemParameterInternal systemParameter;
    private DeviceCapabilityReader reader;

    @Autowired
    public CloudLabelUpdateServiceImpl(CloudLabelUpdateRequestDao cloudLabelUpdateRequestRepository, SystemParameterInternal systemParameter, DeviceCapabilityReader reader) {
        this.cloudLabelUpdateRequestRepository = cloudLabelUpdateRequestRepository;
        this.systemParameter = systemParameter;
        this.reader = reader;
    }

    @Override
    @Transactional
    @LicenseRequired(value = LicenseFeature.HIDDEN_FEATURE_CLOUD_ITEMS, silent = true)
    public void addLabelForSubmission(ValidESLBarcode barcode){
        // An empty CLOUD_REGISTRATION value stops here. A server without that value queues
        // nothing, and the caller gets no error.
        if(systemParameter.getString(SystemParameters.CLOUD_REGISTRATION).isEmpty()){
            return;
        }

        // The display type comes from the barcode's default driver. IRKEY devices are only logged
        // at debug level and skipped; every other display type gets a new request row.
        if(reader.getDefaultDriver(barcode).getDisplayType() != EslDisplayType.IRKEY) {
            cloudLabelUpdateRequestRepository.save(new CloudLabelUpdateRequest(barcode));
        } else {
            log.debug("L45097 : {} IRKEY not sent to cloud.", barcode);
        }
    }
}

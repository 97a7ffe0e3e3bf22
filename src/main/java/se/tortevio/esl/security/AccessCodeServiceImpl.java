/*
 * Keeps per-label access codes in a local repository and obtains or frees them through one of two
 * access code servers. The security level picks the server: 1 selects the local server and 2 the
 * cloud server. request fetches codes, stores those that arrived and then locks them on the
 * server. release only flags stored codes as released; secondStageRelease later unlocks the
 * flagged codes on the server and deletes them locally, so a code is freed only when release runs
 * before secondStageRelease. registerServer forwards to the server for the given level, and
 * getAccessCode reads a stored code.
 */
package se.tortevio.esl.security;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.enums.RegistrationStatus;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.security.accesscodeserver.AccessCodeServerService;
import se.tortevio.esl.security.accesscodeserver.EslAccessCodeBatch;
import se.tortevio.esl.security.accesscodeserver.EslBatch;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.jpa.entity.EslAccessCode;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.jpa.repositories.EslAccessCodeRepository;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;

@Service("AccessCodeService")
public class AccessCodeServiceImpl implements AccessCodeService {

    private static final Logger log = LogManager
            .getLogger(AccessCodeServiceImpl.class);

    /**
     * Both server clients are held, and each method picks one per call from the security level, so
     * a changed parameter takes effect on the next call.
     */
    private final AccessCodeServerService cloudAccessCodeServerService;
    private final AccessCodeServerService localAccessCodeServerService;
    private final EslAccessCodeRepository accessCodeRepository;
    private final SystemParameterInternal systemParameter;
    private final ServerAlertServiceInternal serverAlertService;

    @Autowired
    public AccessCodeServiceImpl(
            @Qualifier("CloudAccessCodeServerService") AccessCodeServerService cloudAccessCodeServerService,
            @Qualifier("LocalAccessCodeServerService") AccessCodeServerService localAccessCodeServerService,
            EslAccessCodeRepository accessCodeRepository,
            SystemParameterInternal systemParameter,
            ServerAlertServiceInternal serverAlertService) {
        this.cloudAccessCodeServerService = cloudAccessCodeServerService;
        this.localAccessCodeServerService = localAccessCodeServerService;
        this.accessCodeRepository = accessCodeRepository;
        this.systemParameter = systemParameter;
        this.serverAlertService = serverAlertService;
    }

    @Override
    @Transactional
    public void request(List<ValidESLBarcode> barcodes) {

        final AccessCodeServerService accessCodeServerService;
        // Any level other than 1 or 2 makes request return without contacting a server or touching
        // the repository.
        final int securityLevel = systemParameter
                .getInt(SystemParameters.ESL_SECURITY_LEVEL);

        switch (securityLevel) {
        case 1:
            accessCodeServerService = localAccessCodeServerService;
            break;
        case 2:
            accessCodeServerService = cloudAccessCodeServerService;
            break;
        default:
            return;
        }

        // The batch carries the barcode strings together with the store UUID. The same batch
        // object is later passed to lockAccessCodes, so locking covers every requested barcode,
        // including those that got no code.
        List<String> barcodeList = barcodes.stream()
                .map(ValidESLBarcode::getBarcode)
                .collect(Collectors.toList());

        final String storeUUID = systemParameter
                .getString(SystemParameters.STORE_UUID);
        final EslBatch esl = new EslBatch(storeUUID, barcodeList);
        List<EslAccessCode> accessCodes = accessCodeServerService
                .getAccessCodes(esl);

        // A null result from the server means nothing is stored or locked.
        if (accessCodes != null) {
            for (Iterator<EslAccessCode> iterator = accessCodes.iterator(); iterator
                    .hasNext();) {
                EslAccessCode eslAccessCode = iterator.next();
                // Entries without a code are dropped before saving, so the repository never
                // receives a null access code. Removal goes through the iterator so the list can
                // be changed while it is being looped over.
                if (eslAccessCode.getAccessCode() == null) {
                    log.debug("L67350 : {} Failed to get access code.",
                            eslAccessCode.getBarcode());
                    iterator.remove();
                }
            }

            accessCodeRepository.save(accessCodes);

            // Lock failures are only logged. The codes saved above stay in the repository, and
            // because the exception is caught here it does not roll back the surrounding
            // transaction.
            try {
                final Map<String, String> response = accessCodeServerService
                        .lockAccessCodes(esl);
                for (Map.Entry<String, String> map : response.entrySet()) {
                    // The response maps each barcode to a status. Only the value "NOK" is treated
                    // as a failure; any other value passes without a log entry.
                    if ("NOK".equals(map.getValue())) {
                        log.error("L52450 : {} Failed to get access code.",
                                map.getKey());
                    }
                }

            } catch (Exception e) {
                log.error("L52452 : Failed to lock barcodes.", e);
            }
        }
    }

    @Override
    @Transactional
    public void secondStageRelease() {

        final AccessCodeServerService accessCodeServerService;
        final int securityLevel = systemParameter
                .getInt(SystemParameters.ESL_SECURITY_LEVEL);

        // Same level selection as in request. With an unsupported level, flagged codes stay
        // flagged and untouched.
        switch (securityLevel) {
        case 1:
            accessCodeServerService = localAccessCodeServerService;
            break;
        case 2:
            accessCodeServerService = cloudAccessCodeServerService;
            break;
        default:
            return;
        }

        final String storeUUID = systemParameter
                .getString(SystemParameters.STORE_UUID);
        final List<EslAccessCode> eslAccessCodes = accessCodeRepository
                .findByReleased(true);

        StringBuilder erroneousBarcodes = new StringBuilder();

        // Codes are unlocked in batches of at most 1000. For example, 2500 flagged codes give
        // batches of 1000, 1000 and 500, and each batch is sent as its own unlock call.
        final List<List<EslAccessCode>> partitions = Lists
                .partition(eslAccessCodes, 1000);

        for (List<EslAccessCode> eslAccessCodesList : partitions) {

            if (eslAccessCodesList.iterator().hasNext()) {

                final EslAccessCodeBatch esl = new EslAccessCodeBatch(
                        storeUUID, eslAccessCodesList);
                final Map<String, String> response =
                        accessCodeServerService.unlockAccessCodes(esl);
                // Every barcode in the response is deleted from the repository, whether its status
                // is OK or NOK; NOK barcodes are also collected for the alert. Flagged codes
                // missing from the response stay flagged and are found again on the next call.
                for (Map.Entry<String, String> map : response.entrySet()) {
                    if ("NOK".equals(map.getValue())) {
                        log.info("L52451 : {} Failed to release access code.",
                                map.getKey());
                        erroneousBarcodes.append(map.getKey()).append(", ");
                    }

                    accessCodeRepository.delete(map.getKey());

                }

            }
        }

        // A single warning alert lists all failed barcodes. Each barcode was appended with a
        // trailing ", ", so "A, B, " is cut to "A, B".
        if (erroneousBarcodes.length() > 0) {
            // Trim the last two characters off
            erroneousBarcodes = new StringBuilder(
                    erroneousBarcodes.substring(0,
                            erroneousBarcodes.length() - 2));
            ServerAlert serverAlert = new ServerAlert(AlertSeverity.WARNING,
                    AlertName.Security, true, "alert.message.access.code");
            serverAlert.getAlertDescription()
                    .setValues(new Object[] { erroneousBarcodes.toString() });
            serverAlertService.addOrRemoveAlert(serverAlert);

        }

    }

    @Override
    @Transactional
    public void release(List<ValidESLBarcode> barcodes) {
        // Only the flag is set here. Nothing reaches a server until secondStageRelease picks up
        // the flagged codes.
        final List<String> barcodeList = new ArrayList<>();
        for (ValidESLBarcode barcode : barcodes) {
            barcodeList.add(barcode.getBarcode());
        }
        final Iterable<EslAccessCode> iterable = accessCodeRepository
                .findAll(barcodeList);
        for (EslAccessCode eslAccessCode : iterable) {
            eslAccessCode.setReleased(true);
        }
        accessCodeRepository.save(iterable);
    }

    @Override
    public Integer getAccessCode(ValidESLBarcode barcode) {
        // Reads the stored code by barcode string without contacting any server.
        return accessCodeRepository.findOneAccessCode(barcode.getBarcode());
    }

    @Override
    public RegistrationStatus registerServer(String baseUrl, String username,
            String password, String securityToken, int securityLevel,
            String uuid) {

        final AccessCodeServerService accessCodeServerService;

        // Here the level comes from the argument rather than the system parameter, and an
        // unsupported level yields FAILED instead of a silent return.
        switch (securityLevel) {
        case 1:
            accessCodeServerService = localAccessCodeServerService;
            break;
        case 2:
            accessCodeServerService = cloudAccessCodeServerService;
            break;
        default:
            return RegistrationStatus.FAILED;
        }

        return accessCodeServerService.registerServer(baseUrl, username,
                password, securityToken, uuid);
    }

}

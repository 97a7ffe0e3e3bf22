/*
 * Keeps the base stations that are marked supported in step with the number the license allows. On
 * init, and on each license or base-station change, it first marks every base station supported.
 * When more exist than the licensed count, it then marks the surplus unsupported, pulls their
 * transmission groups from the scheduler and expires their pending requests. A warning server
 * alert is raised once while there is a surplus and removed when the surplus goes away. The last
 * counts seen are kept so that a change that leaves both counts as they were is skipped.
 */
package se.tortevio.license;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.infrastructure.LinkDepartment;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.plframetransmission.LinkDepartmentService;
import se.tortevio.plframetransmission.TrxGroupService;
import se.tortevio.plframetransmission.scheduling.TransmissionConduit;
import se.tortevio.plframetransmission.scheduling.TransmissionScheduler;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;

@Service("InfraLicenseService")
public class InfraLicenseServiceImpl implements InfraLicenseService {

    private static final Logger log = LogManager.getLogger(InfraLicenseServiceImpl.class);

    @Autowired
    private LicenseServiceInternal licenseService;
    @Autowired
    private InfrastructureServiceInternal infraService;
    @Autowired
    private ServerAlertServiceInternal serverAlertService;
    @Autowired
    private TransmissionScheduler transmissionScheduler;
    @Autowired
    private TrxGroupService trxGroupService;
    @Autowired
    private LinkDepartmentService linkDepartmentService;

    /**
     * Id of the raised license alert, or null when none is active; it stops a second alert from
     * being added.
     */
    private Long alertId = null;

    /**
     * Base station count and licensed count from the last adjustment, used by licenseChanged to
     * skip repeated work.
     */
    private static class NumState {
        long numBS;
        long numLic;
    }

    private NumState state = new NumState();

    @Override
    public void init() {
        // Runs once before the callbacks are registered, so the state and the alert match the
        // current license from the start.
        adjustBSStates(licenseService.getFeatureValue(LicenseFeature.FEATURE_BASE_STATIONS), new TreeSet<>(infraService.getBasestations()));
        infraService.registerCallback(this);
        // Registers the Spring bean rather than this, so license callbacks reach licenseChanged
        // through the proxy that applies @Async.
        licenseService.addListener(PricerApplicationContextHolder.getBean(InfraLicenseService.class));
    }

    @Async
    @Override
    public synchronized void licenseChanged() {
        long numLic = licenseService.getFeatureValue(LicenseFeature.FEATURE_BASE_STATIONS);
        Set<Basestation> basestations = new TreeSet<>(infraService.getBasestations());
        // Only counts are compared: if both the number of base stations and the licensed number
        // are unchanged, nothing is redone.
        if (state.numBS == basestations.size() && state.numLic == numLic) return;
        adjustBSStates(numLic, basestations);
    }

    private void adjustBSStates(long numLic, Set<Basestation> allBasestations) {
        // Every base station starts out supported again, and each one that changes triggers a new
        // scheduling pass, so a raised license brings back stations disabled earlier.
        allBasestations.stream().filter(
                (bs) -> (!bs.isSupportedByLicense())).forEach((bs) -> {
            bs.setSupportedByLicense(true);
            transmissionScheduler.scheduleNext();
        });
        state.numBS = allBasestations.size();
        state.numLic = numLic;
        // For example, 5 base stations with a licensed value of 3 give 2 to disable; a value of 5
        // or more gives zero or less, which clears the alert.
        long numNotSupported = state.numBS - state.numLic;
        if (numNotSupported <= 0) {
            if (alertId != null) {
                serverAlertService.removeAlert(alertId);
                alertId = null;
            }
            return;
        }
        log.warn("L44446 : More Basestations than supported by license. License: {}, existing: {}. Disabling unsupported.", state.numLic, state.numBS);
        if (alertId == null) {
            alertId = serverAlertService.addOnlyAlert(new ServerAlert(AlertSeverity.WARNING, AlertName.License,
                    false, "alert.message.license.not.all.bs.supported"));
        }
        // With no licensed base stations at all the back office is not excluded, so every base
        // station gets disabled.
        if (state.numLic > 0) {
            // Keep the back office base station supported when any are licensed
            LinkDepartment backoffice = linkDepartmentService.getBackOffice();
            if (backoffice != null) {
                // Removing the back office from the set only stops it from being picked below; it
                // stays supported from the pass above.
                allBasestations.removeIf(bs -> bs.getName().equals(backoffice.getBSName()));
            }
        }
        // Base stations are disabled in the TreeSet's sort order, starting from the first.
        Iterator<Basestation> iterator = allBasestations.iterator();
        while (numNotSupported-- > 0) {
            Basestation bs = iterator.next();
            bs.setSupportedByLicense(false);
            List<TransmissionConduit> activeConduits = transmissionScheduler.getConduits(bs);
            // The disabled station's groups are taken off the scheduler first, then the group
            // service refreshes if any were removed, and only then are the conduits' requests
            // expired.
            activeConduits.forEach(conduit -> transmissionScheduler.removeTrxGroup(conduit.getTrxGroup()));
            if (!activeConduits.isEmpty()) {
                trxGroupService.refresh();
            }
            log.debug("L44448 : Basestation {} not supported by license.", bs.getName());
            activeConduits.forEach(TransmissionConduit::expireRequests);
        }
    }

    @Override
    public void changeNumBasestations() {
        // The call on this does not go through the Spring proxy, so it runs on the caller's thread
        // while holding this object's lock.
        licenseChanged();
    }

}

/*
 * Keeps the store's installed configuration in line with the copy held by the Central Manager. A
 * sync is queued on a private single-thread executor, either on request or whenever a
 * connection-established event is published, so two runs never overlap. Each run sends the store
 * UUID and the installed checksum. When the remote checksum differs and downloading is enabled,
 * the downloaded configuration is saved as the auto-started prc file and the service is restarted
 * to install it. Failures are only logged.
 */
package se.tortevio.esl.central_manager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

import retrofit2.Response;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.centralmanager.api.internal.central.v1.model.StoreConfigurationInfo;
import se.tortevio.centralmanager.api.internal.central.v1.retrofit.CmStoreRetrofit;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.server.ServiceWrapperService;
import se.tortevio.prc_new.PrcService;

@Service
public class CentralManagerConfigurationServiceImpl implements CentralManagerConfigurationService {

    private static final Logger log = LogManager.getLogger(CentralManagerConfigurationServiceImpl.class);
    private final CentralManagerService centralManagerService;
    private final SystemParameterInternal systemParameter;
    private final ServiceWrapperService serviceWrapperService;
    /**
     * A single worker thread runs sync tasks one at a time, in the order they were submitted.
     */
    private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    @Autowired
    public CentralManagerConfigurationServiceImpl(CentralManagerService centralManagerService, SystemParameterInternal systemParameter, ServiceWrapperService serviceWrapperService) {
        this.centralManagerService = centralManagerService;
        this.systemParameter = systemParameter;
        this.serviceWrapperService = serviceWrapperService;
    }

    @Override
    public void synchronizeConfigurationAsync() {
        // Does nothing while the Central Manager service has no store client yet. Otherwise it
        // returns at once, and because the future is not kept, the caller never sees the task's
        // outcome.
        centralManagerService.getCmStoreRetrofit().ifPresent(cmStoreRetrofit ->
                CompletableFuture.runAsync(() -> synchronizeConfiguration(cmStoreRetrofit), singleThreadExecutor));
    }

    /**
     * Runs a sync each time the connection-established event is published, which happens on every
     * successful connect or reconnect.
     */
    @EventListener
    private void onCentralManagerConnectionEstablished(CentralManagerConnectionEstablishedEvent e) {
        synchronizeConfigurationAsync();
    }

    private void synchronizeConfiguration(CmStoreRetrofit cmStoreRetrofit) {
        try {
            String storeUuid = systemParameter.getString(SystemParameters.STORE_UUID);
            String installedChecksum = systemParameter.getString(SystemParameters.INSTALLED_CONFIGURATION_CHECKSUM);

            log.info("L45643 : Synchronizing configuration checksum with Central Manager");

            // This call blocks the executor thread. An I/O failure goes to the catch below and
            // ends this run, and nothing retries until the next trigger.
            Response<StoreConfigurationInfo> response = cmStoreRetrofit.synchronizeConfigurationChecksum(storeUuid, installedChecksum).execute();

            if (response.isSuccessful()) {
                String configurationChecksum = response.body().getConfigurationChecksum();
                // A null remote checksum means there is nothing to install. It is tested first, so
                // the comparison below never receives null from the server.
                if (configurationChecksum == null) {
                    log.info("L45649 : No configuration found on Central Manager");
                } else if (!installedChecksum.equals(configurationChecksum)) {
                    log.info("L45644 : Configuration checksum out of sync");
                    // Being out of sync downloads nothing unless this system parameter also
                    // enables downloading.
                    if (systemParameter.getBoolean(SystemParameters.CENTRAL_MANAGER_CONFIGURATION_DOWNLOAD_ENABLED)) {
                        downloadAndInstallConfiguration(cmStoreRetrofit);
                    }
                } else {
                    log.info("L45650 : Configuration checksum in sync");
                }
            } else {
                // Reading the error body can itself throw IOException, which the catch below
                // handles.
                log.warn("L45648 : Failed to get Central Manager configuration checksum, with response body {}", response.errorBody().string());
            }

        } catch (IOException e) {
            log.warn("L45642 : Failed to get Central Manager configuration checksum", e);
        }
    }


    /**
     * Streams the response body straight into the auto-started prc file, creating the parent
     * folder first. The restart is requested only after the file is closed and the body is
     * released, so the restarted server reads a complete file.
     */
    private void downloadAndInstallConfiguration(CmStoreRetrofit cmStoreRetrofit) {
        FileOutputStream outputStream = null;
        try {
            log.info("L45635 : Starting to download latest configuration from Central Manager");
            Response<ResponseBody> response = cmStoreRetrofit.downloadConfiguration(systemParameter.getString(SystemParameters.STORE_UUID)).execute();
            if(response.isSuccessful()) {
                log.info("L45637 : Writing Central Manager configuration to auto starting prc file");
                PrcService.AUTO_STARTED_PRC_FILE.getParentFile().mkdirs();
                outputStream = new FileOutputStream(PrcService.AUTO_STARTED_PRC_FILE);
                IOUtils.copy(response.body().byteStream(), outputStream);
                // Closing the stream and setting it to null marks the write as complete. The catch
                // below then deletes the file only when the copy or the close failed partway.
                outputStream.close();
                outputStream = null;
                response.body().close();
                log.info("L45638 : Restarting server to install the downloaded configuration");
                serviceWrapperService.restartService();
            } else {
                log.error("L45633 : Failed to download configuration, with response body {}", response.errorBody().string());
                // an unsuccessful response carries no body
                if (response.body() != null) {
                    response.body().close();
                }
            }

        } catch (IOException e) {
            log.error("L45632 : Failed to download configuration", e);
            // A stream that is still open means the file may be partial, so it is closed and
            // removed. The finally block then finds it already closed.
            if (outputStream != null) {
                IOUtils.closeQuietly(outputStream);
                PrcService.AUTO_STARTED_PRC_FILE.delete();
            }
        } finally {
            // Also closes the stream when an unchecked exception propagates, though in that case
            // the file is not deleted.
            IOUtils.closeQuietly(outputStream);
        }
    }

}

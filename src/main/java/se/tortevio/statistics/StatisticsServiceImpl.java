package se.tortevio.statistics;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.backoffice.picklist.PickListServiceInternal;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.license.LicenseServiceInternal;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;
import se.tortevio.statistics.data.StatisticsData;
import se.tortevio.statistics.data.StatisticsDataVersion;
import se.tortevio.storeinformation.StoreInformationServiceInternal;
import se.tortevio.tasktolight.TaskToLightServiceInternal;

/**
 * A class for gathering statistics about the server and then sending that 
 * statistics.
 * 
 * Besides performing the actual statistics gathering and sending, this class also handles
 * the keeping track of item changes that are used to determine the data that will be sent.
 */
@Service("StatisticsService")
public class StatisticsServiceImpl implements StatisticsServiceInternal {
	
	private static final Logger log = LogManager.getLogger(StatisticsServiceImpl.class);

		//Services and DbFactory 
		private final SystemParameterInternal systemParameter;
		private final StatisticsGatherer statisticsGatherer;
		private final StatisticsItemTracker statisticsItemUpdateTracker;
		private final  StatisticsSubmitter statisticsSubmitter;
		private final ServerAlertServiceInternal serverAlertService;
		
		/**
		 * Browser counts since the last accepted send, mirrored in browsers.dat.
		 */
		private List<StatisticsDataVersion.BrowserStatistics> browsers; 
		private File browsersFile;
		private ObjectMapper objectMapper;
		private IDBFactory dbFactory;
	
		/**
		 * Creates the statistics service, its gatherer and its item tracker,
		 * and loads the saved browser data.
		 * 
		 * @param systemParameter the SystemParameter service
		 * @param itemService the ItemService
		 * @param statisticsSubmitter the sender of the statistics
		 * @param serverAlertManager the service for server alerts
		 * @param dbFactory the database factory
		 */
		@Autowired
		public StatisticsServiceImpl(SystemParameterInternal systemParameter, InfrastructureServiceInternal server,
				PricerLabelServiceInternal pricerLabelService, ESLConfigurationServiceInternal eslConfigurationService, @Qualifier("PLDBManager") PLDBManager pldbManager,
				ItemServiceInternal itemService, StatisticsSubmitter statisticsSubmitter, ServerAlertServiceInternal serverAlertManager,
				StoreInformationServiceInternal storeInformationManager, LicenseServiceInternal licenseManager,PickListServiceInternal pickListServiceInternal,
				TaskToLightServiceInternal taskToLightServiceInternal,
				IDBFactory dbFactory, ItemPropertyServiceInternal itemPropertyServiceInternal
				) {
			this.systemParameter = systemParameter;
			this.statisticsSubmitter = statisticsSubmitter;

			this.statisticsGatherer = new StatisticsGatherer(server, pricerLabelService, eslConfigurationService, pldbManager, storeInformationManager, licenseManager, pickListServiceInternal, 
					taskToLightServiceInternal, itemPropertyServiceInternal, systemParameter);
			// The tracker reads itemSync.dat during construction.
			this.statisticsItemUpdateTracker = new StatisticsItemTracker(itemService, pldbManager);
			
			// load browsers at start-up time. this is later saved in a file (update browser metadata information).
			browsersFile = new File(R3ServerFileUtil.R3Folder.STATISTICS.getFolder(), "browsers.dat");
			objectMapper = new ObjectMapper();
			try {
				// A missing or unreadable file starts the counts empty.
				browsers = this.objectMapper.readValue(browsersFile, new TypeReference<List<StatisticsDataVersion.BrowserStatistics>>(){});
			} catch (IOException e) {
				browsers = new ArrayList<StatisticsDataVersion.BrowserStatistics>();
			}
			
			this.serverAlertService = serverAlertManager;
			this.dbFactory = dbFactory;
		}

		/**
		 * Gathers the statistics, including tracked item changes and the
		 * logged browser usage, and sends them.
		 * 
		 * @return true if sending was successful
		 *         false otherwise
		 **/
		public boolean sendStatistics() {
			boolean success = false;
			try {
				log.info("L70227 : Statistics gathering started");
				// Must run before getStatistics, which takes a snapshot of both lists.
				this.statisticsItemUpdateTracker.collectCompleteStatistics(this.dbFactory);
				StatisticsData data = this.statisticsGatherer.gatherStatistics(statisticsItemUpdateTracker.getStatistics(), browsers);
				log.info("L70228 : Statistics gathering complete");
				
				ObjectMapper objectMapper = new ObjectMapper();
				// Objects with no serializable properties are written as {} instead of failing the
				// send.
				objectMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
				String jsonInString = objectMapper.writeValueAsString(data);

				String statisticsMailBox = this.systemParameter.getString(SystemParameters.STATISTICS_MAILBOX_SERVER);
				
				String result = this.statisticsSubmitter.submit(statisticsMailBox, jsonInString);
				log.info("L52248 : Statistics sent with status: " + result);
				
				// Only the exact reply "OK" counts as accepted. Otherwise delta entries and
				// browser counts are kept for the next attempt.
				if ("OK".equals(result)) {
					this.systemParameter.update(SystemParameters.STATISTICS_LAST_SUCCESSFUL_SUBMIT, Long.toString(System.currentTimeMillis()));
					// Must run before the finally block clears the complete list it iterates.
					this.statisticsItemUpdateTracker.markCompleteStatisticsAsSynced();
					this.statisticsItemUpdateTracker.removeDeltaStatistics();
					
					// The browser data has been sent, so it is cleared.
					this.browsers.clear();
					this.browsersFile.delete();
					
					// An accepted send clears both kinds of statistics alert.
					this.serverAlertService.removeAlert(new ServerAlert(AlertSeverity.WARNING, AlertName.Statistics, true, "alert.message.statistics.not.accepted"));
					this.serverAlertService.removeAlert(new ServerAlert(AlertSeverity.ERROR, AlertName.Statistics, true, "alert.message.statistics.send.failed"));					

					success = true;
				}
				else {
					this.serverAlertService.addOrRemoveAlert(new ServerAlert(AlertSeverity.WARNING, AlertName.Statistics, true, "alert.message.statistics.not.accepted"));
				}
			}
			catch (IOException | GeneralSecurityException | URISyntaxException | ParseException e)
			{
				log.error("L52247 : Failed to send statistics.", e);
				this.serverAlertService.addOrRemoveAlert(new ServerAlert(AlertSeverity.ERROR, AlertName.Statistics, true, "alert.message.statistics.send.failed"));
			}
			finally
			{
				// Runs on every path, including unchecked exceptions. Items not marked
				// SYNC_COMPLETE are collected again on the next send.
				this.statisticsItemUpdateTracker.removeCompleteStatistics();
			}

			return success;
		}
		
		/**
		 * Checks whether a submit is needed and sends statistics if needed.
		 * 
		 * The interval in days is configured in SystemParameter.
		 **/
		@Override
		public void sendStatisticsIfNeeded() {
			if (this.systemParameter.getBoolean(SystemParameters.STATISTICS_ENABLED)) {
				long lastSendingTime = this.systemParameter.getLong(SystemParameters.STATISTICS_LAST_SUBMIT);
				int interval = this.systemParameter.getInt(SystemParameters.STATISTICS_INTERVAL);
				
				Calendar targetOfInterest = Calendar.getInstance();
				targetOfInterest.setTimeInMillis(lastSendingTime);
				// Example: last submit at some time on day 1 with an interval of 7 means sending
				// is due after the same time on day 8.
				targetOfInterest.add(Calendar.DATE, interval);
				
				Calendar timeNow = Calendar.getInstance();
				if (targetOfInterest.before(timeNow)) {
					// The return value is ignored and STATISTICS_LAST_SUBMIT is set anyway, so a
					// failed send waits a full interval. STATISTICS_LAST_SUCCESSFUL_SUBMIT is set
					// only on success.
					this.sendStatistics();

					// Need to set current time as this will be the last time we sent data.
					this.systemParameter.update(SystemParameters.STATISTICS_LAST_SUBMIT, Long.toString(System.currentTimeMillis()));
				}
			}
		}
		
		/**
		 * Tracks item changes within this statistics gatherer so that they can be sent 
		 * to the client mailbox server, if statistics are enabled.
		 * 
		 * @param oldItem the item before the change
		 * @param newItem the item after the change
		 */
		public void trackItemChanges(Item oldItem, Item newItem)
		{
				// While disabled, changes are neither recorded nor reflected in the sync state.
				if (this.systemParameter.getBoolean(SystemParameters.STATISTICS_ENABLED)) {
					this.statisticsItemUpdateTracker.trackItemChanges(oldItem, newItem);
				}
		}
		
		
		/**
		 * Save tracked changes so that they can be sent in a later iteration to its destination.
		 */
		@Override
		public void saveTrackedItemChanges() {
			if (this.systemParameter.getBoolean(SystemParameters.STATISTICS_ENABLED)) {
				this.statisticsItemUpdateTracker.saveDeltaStatistics();
			}
		}
		
		 /*
		 * Method to log all Browser accessed to server. This will add new browser in list
		 * provided such browser doesn't exist or else it will update the same browser object.
		 * And finally it will be saved in a file.
		 */
		@Override
		public synchronized void logBrowserInfo(String browser) {
			// Not gated by STATISTICS_ENABLED, so counts build up even while sending is off.
			boolean isBrowserFound = false;
			
			for (StatisticsDataVersion.BrowserStatistics x:this.browsers){
				// Exact, case-sensitive match on the browser string.
				if (x.getBrowser().equals(browser)){
					x.setCount(x.getCount()+1);
					isBrowserFound = true;
					break;
				}
			}
			
			 if (!isBrowserFound) {
				 StatisticsDataVersion.BrowserStatistics bs = new StatisticsDataVersion.BrowserStatistics();
				 bs.setBrowser(browser);
				 bs.setCount(1);
				 this.browsers.add(bs);
			 }
			 
			 try {
				 this.browsersFile.getParentFile().mkdirs();
				 // The whole list is rewritten on every call.
				 this.objectMapper.writeValue(browsersFile, browsers);
			 } catch (IOException e) {
				 log.warn("L70236 : Failed to save browser data to file: " + e);
			 }
		}
}

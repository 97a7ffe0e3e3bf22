/*
 * Performs the database work of frame transmission. Roam state for a label is kept in
 * PLRoamInfoRepository under its barcode string. applyRoamInfo reads that state back into a roam
 * request, and saveRoamInfo writes a request's roam stage under the same key. purgeFalseAckStats
 * removes old false-ack statistics through a QueryExecutor, using a cutoff taken from a system
 * parameter. Code outside Spring can reach the bean through getInstance.
 */
package se.tortevio.plframetransmission;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.globalenum.RoamLevel;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.jpa.entity.PLRoamInfoEntity;
import se.tortevio.jpa.repositories.PLRoamInfoRepository;
import se.tortevio.plframetransmission.request.PLFTRequestDataRoam;

/**
 * Responsibility: Perform database calls required by PLFT
 * 
 **/

@Component("PLFTDBManager")
public class PLFTDBManager
{
	private static final Logger	logger = LogManager.getLogger(PLFTDBManager.class);
	IDBFactory dbFactory;
	private final PLRoamInfoRepository roamInfoRepository;
	private final SystemParameterInternal systemParameters;
	
	public static PLFTDBManager getInstance()
	{
		// Fetched from the application context on each call, so this works only after the context
		// is up.
		return PricerApplicationContextHolder.getBean(PLFTDBManager.class);
	}
	
	@Autowired
	PLFTDBManager(PLRoamInfoRepository roamInfoRepository, IDBFactory dbFactory, SystemParameterInternal systemParameters)
	{
		this.dbFactory = dbFactory;
		this.roamInfoRepository = roamInfoRepository;
		this.systemParameters = systemParameters;
	}

	@Transactional(readOnly = true)
	public boolean applyRoamInfo(PLFTRequestDataRoam data)
	{
		// The barcode string is the key, the same key saveRoamInfo writes under.
		PLRoamInfoEntity roamInfoEntity = roamInfoRepository.findOne(data.getPlftRequest().getBarcode().getBarcode());
		if (roamInfoEntity != null) {
			// The stored numeric level is turned back into a RoamLevel, and the stored entry time
			// is copied into a new Timestamp before it is given to the request.
			data.configureRoam(RoamLevel.getRoamLevel(roamInfoEntity.getRoamLevel()), roamInfoEntity.getRoamSweep(), new Timestamp(roamInfoEntity.getTimeEnterdRoaming().getTime()));
			return true;
		}
		
		// False tells the caller that no roam state is stored for this barcode and the request was
		// left unchanged.
		return false;
	}

	@Transactional(readOnly = true)
	public PLRoamInfoEntity findRoamInfo(ValidESLBarcode barcode)
	{
		return roamInfoRepository.findOne(barcode.getBarcode());
	}
	
	@Transactional
	public void saveRoamInfo(PLFTRequestDataRoam data)
	{
		// The roam level is stored by its id and the entry time as the roam stage holds it,
		// matching what applyRoamInfo converts back.
		roamInfoRepository.save(new PLRoamInfoEntity(data.getPlftRequest().getBarcode().getBarcode(), data.getRoamStage().getRoamLevel().getId(), data.getRoamStage().getRoamSweep(), data.getRoamStage().getEnteredRoaming()));
	}
	
	public void purgeFalseAckStats()
	{
		GregorianCalendar gc = new GregorianCalendar();
		// The cutoff is today minus LOGS_LIFE_TIME days; with a value of 30, rows dated more than
		// 30 days before today are removed.
		gc.add(GregorianCalendar.DATE, 0 - systemParameters.getInt(SystemParameters.LOGS_LIFE_TIME));

		// Only the date part is kept, so the cutoff falls at the start of that day.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		String d = sf.format(gc.getTime());
		
		try(QueryExecutor dbAdapter = new QueryExecutor()) {
			dbAdapter.executeUpdate("DELETE FROM false_ack_test_stat WHERE date < '" + d + "';"); 
		} catch (Exception e) {
			// A failure is logged and swallowed, so the caller is never told that the purge did
			// not happen.
			logger.error("E26457 : Exception when purging false ack stats " + e.getMessage(), e);
		}

	}
}

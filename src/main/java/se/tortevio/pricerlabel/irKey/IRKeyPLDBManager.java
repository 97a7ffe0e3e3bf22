/*
 * Spring service that extends PLDBManager with database access for IR-key rows in the pricerlabel
 * table. insertPricerLabel writes a row on a connection the caller supplies, while getIRKeyInfo
 * opens its own connection, reads one row by barcode and returns it as display properties, adding
 * frame counts from the timeline service. Link statistics are switched off for IR keys.
 */
package se.tortevio.pricerlabel.irKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.dbaccess.IPreparedStatement;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.timeline.service.PricerLabelTimelineService;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.jpa.repositories.PLRoamInfoRepository;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationService;
import se.tortevio.pricerlabel.service.LinkPropertyService;
import se.tortevio.pricerlabel.service.PricerLabelDao;
import se.tortevio.pricerlabel.service.PricerLabelPersistentPropertiesService;
import se.tortevio.pricerlabel.service.PricerLabelRequiresVerificationPingService;

@Service("IRKeyPLDBManager")
public class IRKeyPLDBManager extends PLDBManager {

	private static final Logger logger = LogManager.getLogger(IRKeyPLDBManager.class);

	@Autowired
	protected IRKeyPLDBManager(ItemPropertyServiceInternal itemPropertyService,
			DeviceCapabilityReaderInternal deviceCapabilityRepo, LinkPropertyService linkPropertyService,
			IDBFactory dbFactory,
			SystemParameterInternal systemParameterService, PricerLabelDao pricerLabelDao,
			PLRoamInfoRepository plRoamInfoJpaRepo, PricerLabelRequiresVerificationPingService pricerLabelRequiresVerificationPingService, ESLConfigurationService eslConfigurationService,
			PricerLabelTimelineService timelineService, PricerLabelPersistentPropertiesService persistentProperties) {
		super(itemPropertyService, deviceCapabilityRepo, linkPropertyService,
				dbFactory, systemParameterService,
				pricerLabelDao, plRoamInfoJpaRepo,
				pricerLabelRequiresVerificationPingService, eslConfigurationService, timelineService, persistentProperties);
	}

	/**
	 * Fetches the Spring bean through the application context holder, giving static callers the
	 * managed instance.
	 */
	public static IRKeyPLDBManager getIRKeyInstance() {
		return PricerApplicationContextHolder.getBean(IRKeyPLDBManager.class);
	}

	@Override
	protected void addLinkStatistic() {
		//Do nothing here for IR keys.
	}

	/**
	 * Method used to insert a IRKEY Product in Pricerlabel Table.
	 */
	public void insertPricerLabel(IConnection connection, byte plStatus, ValidESLBarcode barcode, int plTypeIdRef) {

		String insertProductInfoSql = "INSERT INTO pricerlabel (plId,plbarcode,plstate,pltypeidref) VALUES(?,?,?,?)";

		// Closes the statement only; the connection belongs to the caller and stays open.
		try (IPreparedStatement preparedStatementConfigDependencies = dbFactory.createPreparedStatement(insertProductInfoSql, connection)) {
			preparedStatementConfigDependencies.setLong(1, barcode.getPLId());
			preparedStatementConfigDependencies.setString(2, barcode.getBarcode());
			preparedStatementConfigDependencies.setByte(3, plStatus);
			preparedStatementConfigDependencies.setInt(4, plTypeIdRef);
			preparedStatementConfigDependencies.executeUpdate();
		} catch (SQLException e) {
			logger.error("E43568 : Exception occurred insertPricerLabelInfo method of pricerlabel.device.IRKeyPLDBManager {}", e.getMessage());
			// SQL failures become an unchecked IllegalStateException, so callers need no catch,
			// but the insert aborts their flow.
			throw new IllegalStateException("E43568 : Failed to insert IR key into pricerlabel", e);
		}
	}

	public HashMap<String,String> getIRKeyInfo(ValidESLBarcode barcode) {
		HashMap<String,String> irKeyInfo=new HashMap<>();
		IConnection connection = null;
		ResultSet resultSet = null;
		IPreparedStatement statement = null;
		try {
			connection = dbFactory.createConnection();

			String selectProductInfSql="SELECT A.PLBARCODE , PLID , PLSTATE , PLTYPEIDREF , ''  FROM PRICERLABEL AS A WHERE A.PLBARCODE= ?";
			
			statement = dbFactory.createPreparedStatement(selectProductInfSql,connection);
			statement.setString(1, barcode.getBarcode());
			resultSet=statement.executeQuery();
			// Only the first matching row is read; with no row, the map is returned empty.
			if(resultSet.next()) {
				irKeyInfo.put("ManageIRKey.property.PLID",resultSet.getString(2));
				irKeyInfo.put("ManageIRKey.property.PLSTATE",resultSet.getString(3));
				irKeyInfo.put("ManageIRKey.property.PLTYPEIDREF",resultSet.getString(4));
				irKeyInfo.put("ManageIRKey.property.PLLOCATION",resultSet.getString(5));
				// Worked out from the raw state before the switch rewrites it: raw "6" gives "1",
				// and anything else gives "0".
				irKeyInfo.put("ManageIRKey.property.ESLFAILED",resultSet.getString(3).equals("6") ? "1" : "0");				
				// FRAMETRANSMITTED is present only when timeline stats exist for the barcode.
				timelineService.getLatestTimelineStats(barcode).ifPresent(pricerLabelTimelineStats -> 
					irKeyInfo.put("ManageIRKey.property.FRAMETRANSMITTED",String.valueOf(pricerLabelTimelineStats.getTotalFramesTransmitted()))
				);
				
				// Raw states 0, 1 and 2 become text; any other value, such as 6, stays as the raw
				// digit.
				switch(irKeyInfo.get("ManageIRKey.property.PLSTATE")){
				case "0":
					irKeyInfo.put("ManageIRKey.property.PLSTATE","OK");
					break;
				case "1":
					irKeyInfo.put("ManageIRKey.property.PLSTATE","WAITING FOR UPDATE");
					break;
				case "2":
					irKeyInfo.put("ManageIRKey.property.PLSTATE","ROAMING");
					break;
				}
			}else {
				return irKeyInfo;
			}	
		} catch (SQLException e) {
			logger.error("E43937 : Failed to get IRKeyInfo.", e);
			// Database errors are logged and return whatever was filled in so far, possibly an
			// empty map.
			return irKeyInfo;
		} finally {
			// Runs on every return path, closing the result set, statement and connection opened
			// here.
			closeResources(resultSet, statement, null, connection);
		}
		return irKeyInfo;
	}

	
}

/*
 * Keeps the per-label register rows in DMPLREGISTER, where each row has a REGID and an ACTIVE
 * flag. insertRegisters creates the rows with register 0 active, toggleActiveRegisters flips
 * register 0 and the secondary register, and resetActiveRegister makes register 0 active again.
 * The active and inactive lookups query register 0 together with the secondary register chosen by
 * getSecondaryRegister. It also lists linked labels by type or driver feature and reads home trx
 * lists. Most methods open their own connection, log SQL errors and return -1 or the rows gathered
 * so far; the insert and delete methods run on a connection or executor that the caller supplies.
 */
package se.tortevio.pricerlabel.dm;

import com.google.common.base.Strings;

import java.beans.ConstructorProperties;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.commons.util.ConversionUtil;
import se.tortevio.commons.util.LogUtil;
import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.dbaccess.IPreparedStatement;
import se.tortevio.dbaccess.IStatement;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.timeline.service.PricerLabelTimelineService;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.jpa.repositories.PLRoamInfoRepository;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationService;
import se.tortevio.pricerlabel.service.LinkPropertyService;
import se.tortevio.pricerlabel.service.PricerLabelDao;
import se.tortevio.pricerlabel.service.PricerLabelPersistentPropertiesService;
import se.tortevio.pricerlabel.service.PricerLabelRequiresVerificationPingService;

@Service("DMPLDBManager")
public class DMPLDBManager extends PLDBManager {
	private static final Logger LOGGER = LogManager.getLogger(DMPLDBManager.class);

	private final DeviceCapabilityReaderInternal capabilityReader;
	protected final ESLConfigurationService configurationService;

	@Autowired
	DMPLDBManager(ItemPropertyServiceInternal itemPropertyService,
			DeviceCapabilityReaderInternal deviceCapabilityReader,
			LinkPropertyService linkPropertyService,
			IDBFactory dbFactory,
			SystemParameterInternal systemParameters,
			PricerLabelDao pricerLabelDao,
			PLRoamInfoRepository roamInfoRepository,
			PricerLabelRequiresVerificationPingService verificationPingService,
			ESLConfigurationService eslConfigurationService,
			PricerLabelTimelineService timelineService,
			PricerLabelPersistentPropertiesService persistentPropertiesService) {
		super(itemPropertyService, deviceCapabilityReader, linkPropertyService, dbFactory, systemParameters,
				pricerLabelDao, roamInfoRepository, verificationPingService, eslConfigurationService, timelineService,
				persistentPropertiesService);
		this.capabilityReader = deviceCapabilityReader;
		this.configurationService = eslConfigurationService;
	}

	/**
	 * Get the manager instance.
	 *
	 * @return the manager instance
	 */
	public static synchronized DMPLDBManager getDmInstance() {
		// Returns the Spring-managed bean; synchronized only serializes the context lookup.
		return PricerApplicationContextHolder.getBean(DMPLDBManager.class);
	}

	/**
	 * Inserts the given number of registers for the label into the DB table
	 * @throws SQLException
	 */
	public void insertRegisters(Connection con, ValidESLBarcode barcode, int totalRegisterCount) throws SQLException {

		// The executor wraps the caller's connection, which this method does not close, so the
		// caller owns its transaction and lifetime.
		QueryExecutor queryExecutor = new QueryExecutor(con);

		// For a count of 3, this writes REGID 0, 1 and 2 with ACTIVE 1, 0 and 0; a count of zero
		// or less inserts nothing.
		for (int register = 0 ; register < totalRegisterCount ; register++) {

			// when new entries are created set first page active and other non active
			int active = 0;
			if (register == 0) {
				active = 1;
			}

			String query =  "INSERT INTO DMPLREGISTER (REGPLIDREF,PLBARCODE,REGID,ACTIVE) VALUES (" +
					barcode.getPLId() + "," +
					"'"+ barcode.getBarcode()+"'," +
					register + "," +
					active + ")";
			queryExecutor.executeUpdate(query);
		}
	}

	/**
	 * Get current inactive register id to toggle to.
	 *
	 * @param barcode The barcode of the PL.
	 * @return The current target register in the PL or -1 if it was not possible to do a lookup,
	 */
	public int getInactiveRegisterId(ValidESLBarcode barcode, ESLType eslType,
			DeviceCapabilities deviceCapabilities) {

		// A -1 page index (no preloading and not DM) turns the IN list into (0, -1), which matches
		// only register 0.
		int pageIndex = getSecondaryRegister(barcode, eslType, deviceCapabilities);
		// Returns whichever of register 0 and the secondary register is inactive; if register 0 is
		// active and secondary page 2 is inactive, this gives 2.
		String query = "SELECT REGID FROM DMPLREGISTER "
				+ "WHERE REGPLIDREF = ? AND REGID IN( 0, ?) AND ACTIVE = 0";
		IConnection con = null;
		IPreparedStatement statement = null;
		ResultSet rs = null;
		int activePage = -1;
		try {
			con = dbFactory.createConnection();
			statement = dbFactory.createPreparedStatement(query, con, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			statement.setLong(1, barcode.getPLId());
			statement.setLong(2, pageIndex);

			rs = statement.executeQuery();
			if (rs.next()) {
				activePage = rs.getInt("REGID");
				// A second row means both candidates are inactive; the first row's REGID is kept
				// and the case is only logged.
				if (rs.next()) {
					LOGGER.warn("W42997 : More than one inactive primary register found.");
				}
			}
		} catch (SQLException sqle) {
			// On a SQL error, activePage stays -1, which callers see as a failed lookup.
			LOGGER.error("E42818 : Exception in DMPLDBManager getKeyCodeStatus " + sqle.getMessage(), sqle);
		} finally {
			closeResources(rs, statement, null, con);
		}
		return activePage;
	}

	/**
	 * Both deletes run as one batch on the caller's executor; a null executor throws before any
	 * statement is built.
	 */
	public void deleteRegisters(QueryExecutor queryExecutor, ValidESLBarcode barcode) throws SQLException {
		if (queryExecutor != null) {
			List<String> queries = new ArrayList<String>();
			String query = "DELETE FROM DMPLREGISTER WHERE PLBARCODE = '" + barcode.getBarcode() + "'";
			queries.add(query);

			query = "Delete from ecloadedviews where plID = " +barcode.getPLId();
            queries.add(query);

			queryExecutor.executeBatch(queries);

		} else {
			throw new IllegalStateException("QueryExecutor must be supplied and managed.");
		}
	}

	/**
	 * Get current register current usage. This is that page which is currently active, the active register.
	 *
	 * @param barcode The barcode of the PL.
	 * @return The current target register in the PL or -1 if it was not possible to do a lookup,
	 */
	public int getActiveRegisterId(ValidESLBarcode barcode, ESLType eslType,
			DeviceCapabilities deviceCapabilities) {

		// The same secondary register rule as for the inactive lookup; with page index 0 both IN
		// values are 0, so only register 0 is checked.
		int pageIndex = getSecondaryRegister(barcode, eslType, deviceCapabilities);

		String query = "SELECT REGID FROM DMPLREGISTER " +
				"WHERE REGPLIDREF = ? "+
				"AND REGID IN( 0, ?) "+
				"AND ACTIVE = 1";
		IConnection con = null;
		IPreparedStatement statement = null;
		ResultSet rs = null;
		int savedPage = -1;
		try {
			con = dbFactory.createConnection();
			statement = dbFactory.createPreparedStatement(query, con, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			statement.setLong(1, barcode.getPLId());
			statement.setLong(2, pageIndex);

			rs = statement.executeQuery();
			if (rs.next()) {
				savedPage = rs.getInt("REGID");
				if (rs.next()) {
					LOGGER.warn("W43646 : More than one active primary register found, stacktrace: {}", LogUtil.getCurrentStackTrace());
				}
			}
		} catch (SQLException sqle) {
			LOGGER.error("E43668 : Exception in DMPLDBManager getKeyCodeStatus {}", sqle.getMessage(), sqle);
		} finally {
			closeResources(rs, statement, null , con);
		}
		return savedPage;
	}

	/**
	 * Preloading types use the driver's secondary price page; DM displays without preloading use
	 * 0; any other type logs a warning with the stack trace and gets -1.
	 */
	private int getSecondaryRegister(ValidESLBarcode barcode, ESLType eslType,
			DeviceCapabilities deviceCapabilities) {
		EslDriverType eslDriverType = deviceCapabilities.getDefaultDriver();
		int pageIndex;
		if (eslType.supportsPreloading(barcode)) {
			pageIndex = eslDriverType.getSecondaryPricePage();
		} else if (eslDriverType.getDisplayType() == EslDisplayType.DM) {
			pageIndex = 0;
		} else {
			LOGGER.warn("L65217 : {} Internal warning : Trying to get secondary price register for ESL which does not support preloading: {}",
					barcode, LogUtil.getCurrentStackTrace());
			pageIndex = -1;
		}
		return pageIndex;
	}

	public void toggleActiveRegisters(ValidESLBarcode pl,
			ESLType eslType,
			DeviceCapabilities deviceCapabilities) {

		int pageIndex = getSecondaryRegister(pl, eslType, deviceCapabilities);

		// The update flips the ACTIVE flag on both register 0 and the secondary register, so one
		// active row becomes inactive and the other active. When the index is 0 or -1, only
		// register 0 matches, so one row changes and the warning below is logged.
		String query = "UPDATE DMPLREGISTER SET ACTIVE = (CASE WHEN ACTIVE =1 THEN 0 ELSE 1 END) "+
				"WHERE PLBARCODE=? "+
				"AND REGID IN (0,?)";
		IConnection con = null;
		PreparedStatement pstm = null;
		try {
			con = dbFactory.createConnection();
			// This uses a plain JDBC statement from the underlying connection, so it is passed in
			// the third slot of closeResources, unlike the wrapped statements elsewhere.
			pstm = con.getConnection().prepareStatement(query);
			pstm.setString(1, pl.getBarcode());
			pstm.setInt(2, pageIndex);

			int noOfAffectedRows = pstm.executeUpdate();
			if(noOfAffectedRows != 2) {
				LOGGER.warn("W43623 : State of {} registers was toggled but only two was expected. PL :{}", noOfAffectedRows, pl);
			}

		} catch (SQLException sqle) {
			LOGGER.error("E43619 : Exception occurred while determining current active page for PL :{}", pl, sqle);
		} finally {
			closeResources(null, null, pstm, con);
		}
	}

	/**
	 * Feature-based selections share getBarcodesWithFeature and return an empty list when no
	 * driver has the feature.
	 */
	public List<ValidESLBarcode> getDmBarcodes() {
		return getBarcodesWithFeature(EslFeature.DM);
	}

	public List<ValidESLBarcode> getD2Barcodes() {
		return getBarcodesWithFeature(EslFeature.D2);
	}


	/**
	 * Linked labels of the given type, the same selection getD2Barcodes makes by feature.
	 */
	public List<ValidESLBarcode> getBarcodesByType(int plTypeId) {
		// Invalid barcodes are logged and skipped; a SQL error returns the barcodes read so far.
		List<ValidESLBarcode> barcodes = new ArrayList<>();
		String query = "SELECT PLBARCODE FROM PRICERLABEL A, ECLINK B WHERE A.PLID=B.LINPLIDREF AND A.PLTYPEIDREF = ?";

		IConnection con = null;
		IPreparedStatement statement = null;
		ResultSet rs = null;
		try {
			con = dbFactory.createConnection();
			statement = dbFactory.createPreparedStatement(query, con, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			statement.setInt(1, plTypeId);
			rs = statement.executeQuery();
			while (rs.next()) {
				try {
					barcodes.add(new ValidESLBarcode(rs.getString("PLBARCODE")));
				} catch (InvalidBarcodeException e) {
					LOGGER.error("E44045 : Unable to validate barcode read from database: {}",
							rs.getString("PLBARCODE"));
				}
			}
		} catch (SQLException sqle) {
			LOGGER.error("E43801 : Error - could not get list of ESLs of type {}", plTypeId, sqle);
		} finally {
			closeResources(rs, statement, null, con);
		}
		return barcodes;
	}

	/**
	 * Joins the type ids of every default driver that has the feature into the IN list, for
	 * example "12,15", and returns labels sorted by type id.
	 */
	private List<ValidESLBarcode> getBarcodesWithFeature(EslFeature f) {
		List<ValidESLBarcode> barcodes = new ArrayList<>();

		String dmFeature = capabilityReader.getAllDeviceCapabilities().stream().
				map(DeviceCapabilities::getDefaultDriver).
				filter(d -> d.hasFeature(f, null)).
				map(d -> Integer.toString(d.getType())).
				collect(Collectors.joining(","));
		// No driver with the feature: an empty IN() is not SQL, and no label can match.
		if (dmFeature.isEmpty()) {
			return barcodes;
		}

		// The IN list holds only integers built above, and only labels with an ECLINK row are
		// returned.
		String query = "SELECT PLBARCODE FROM PRICERLABEL A, ECLINK B WHERE A.PLID=B.LINPLIDREF AND A.PLTYPEIDREF IN(" + dmFeature + ") ORDER BY A.PLTYPEIDREF";

		IConnection con = null;
		IStatement statement = null;
		ResultSet rs = null;
		try {
			con = dbFactory.createConnection();
			statement = dbFactory.createStatement(con);
			rs = statement.executeQuery(query);
			while (rs.next()) {
				try {
					barcodes.add(new ValidESLBarcode(rs.getString("PLBARCODE")));
				} catch (InvalidBarcodeException e) {
					LOGGER.error("E44044 : Unable to validate barcode read from database: {}",
							rs.getString("PLBARCODE"));
				}
			}
		} catch (SQLException sqle) {
			LOGGER.error("E43800 : Error - could not get list of ESLs with feature {}", f, sqle);
		} finally {
			closeResources(rs, statement, null, con);
		}
		return barcodes;
	}

	/**
	 * Make register 0 the active register again.
	 *
	 * @param pl                 Price label to set register for.
	 */
	public void resetActiveRegister(ValidESLBarcode pl) {
		// Sets ACTIVE for every row of the label, not just register 0 and the secondary register;
		// rows 0, 1 and 2 end up as 1, 0 and 0.
		String query = "UPDATE DMPLREGISTER SET ACTIVE = (CASE WHEN REGID=0 THEN 1 ELSE 0 END) "+
				" WHERE PLBARCODE='"+pl.getBarcode()+"'";
		IConnection con = null;
		IStatement statement = null;
		try {
			con = dbFactory.createConnection();
			statement = dbFactory.createStatement(con);
			statement.executeUpdate(query);
		} catch (SQLException sqle) {
			LOGGER.error("E43846 : Exception occurred while determining current active page for PL :{}", pl, sqle);
		} finally {
			closeResources(null, statement, null, con);
		}
	}

	/**
	 * Joins the given type strings directly into the IN list and returns only labels whose stored
	 * list decodes to a non-empty string.
	 */
	public List<BarcodeAndHomeTrxList> getHomeTrxLists(List<String> walPlTypesWithHomeTrxList) {
		List<BarcodeAndHomeTrxList> result = new ArrayList<>();
		String query = "SELECT plbarcode, home_trx_list FROM pricerlabel pl WHERE pl.pltypeidref IN(" +
				walPlTypesWithHomeTrxList.stream().collect(Collectors.joining(",")) + ") AND home_trx_list IS NOT NULL";


		IConnection con = null;
		IStatement statement = null;
		ResultSet rs = null;
		try {
			con = dbFactory.createConnection();
			statement = dbFactory.createStatement(con);
			rs = statement.executeQuery(query);
			while (rs.next()) {
				String eslBarcode = rs.getString("plbarcode");
				String homeTrxList = null;
				try {
					// A decoding failure leaves homeTrxList null, so the check below skips that
					// label.
					homeTrxList = ConversionUtil.restoreString(rs.getString("home_trx_list"));
				} catch (UnsupportedEncodingException e) {
					LOGGER.error("L46295 : Unable to parse home trx list for ESL {} or {}", eslBarcode);
				}

				if (Strings.isNullOrEmpty(homeTrxList)) {
					LOGGER.debug("L46309 : {} Skipping upgrade of label with no known home trx list", eslBarcode);
					continue;
				}
				result.add(new BarcodeAndHomeTrxList(ValidESLBarcode.createFromSafeSource(eslBarcode), homeTrxList));
			}
		} catch (SQLException sqle) {
			// SQL errors here are logged only at debug level, and the labels collected before the
			// error are still returned.
			LOGGER.debug("L46297 : Error - could not get list of ESLs of types '{}'",
					walPlTypesWithHomeTrxList.stream().map(String::valueOf).collect(Collectors.joining(",")), sqle);
		} finally {
			closeResources(rs, statement, null, con);
		}
		return result;
	}

	@Getter
	public static class BarcodeAndHomeTrxList {
		ValidESLBarcode barcode;
		String homeTrxList;

		@ConstructorProperties({"barcode", "homeTrxList"})
		public BarcodeAndHomeTrxList(ValidESLBarcode barcode, String homeTrxList) {
			this.barcode = barcode;
			this.homeTrxList = homeTrxList;
		}
	}
}

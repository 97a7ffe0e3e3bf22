/*
 * Reads and writes the per-register checksum rows of D1 labels in the d1plregister table, one row
 * per register, keyed by the label's PL id and a register id. insertRegisters creates the rows
 * with zero checksums, and loadRegisters reads them back in register order.
 * updateRegisterChecksums stores checksums flagged as changed after a transmission, and
 * deleteRegisters removes the rows together with the label's loaded views. The PLDBManager base
 * supplies the injected services and closeResources.
 */
package se.tortevio.pricerlabel.d1;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.dbaccess.IPreparedStatement;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.timeline.service.PricerLabelTimelineService;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.jpa.repositories.PLRoamInfoRepository;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRegister;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationService;
import se.tortevio.pricerlabel.request.PLRequestTypeDataD1ChecksumMap;
import se.tortevio.pricerlabel.service.LinkPropertyService;
import se.tortevio.pricerlabel.service.PricerLabelDao;
import se.tortevio.pricerlabel.service.PricerLabelPersistentPropertiesService;
import se.tortevio.pricerlabel.service.PricerLabelRequiresVerificationPingService;

@Component("D1PLDBManager")
public class D1PLDBManager extends PLDBManager {
	private static final Logger log = LogManager.getLogger(D1PLDBManager.class);

	@Autowired
	public D1PLDBManager(ItemPropertyServiceInternal itemPropertyService,
			DeviceCapabilityReaderInternal deviceCapabilityReader, LinkPropertyService linkPropertyService,
			IDBFactory dbFactory, SystemParameterInternal systemParameters, PricerLabelDao pricerLabelDao,
			PLRoamInfoRepository plRoamInfoRepository, PricerLabelRequiresVerificationPingService requiresPingService,
			ESLConfigurationService eslConfigurationService, PricerLabelTimelineService pricerLabelTimelineService,
			PricerLabelPersistentPropertiesService persistentPropertiesService) {
		super(itemPropertyService, deviceCapabilityReader, linkPropertyService, dbFactory, systemParameters,
				pricerLabelDao, plRoamInfoRepository, requiresPingService, eslConfigurationService,
				pricerLabelTimelineService, persistentPropertiesService);
	}

	/**
	 * Fetches the bean from the application context for code that is not itself injected, such as
	 * the display commands and their setup.
	 */
	public static D1PLDBManager getD1Instance() {
		return PricerApplicationContextHolder.getBean(D1PLDBManager.class);
	}

	/**
	 * Uses the caller's connection and neither commits nor closes it, so the rows join the
	 * caller's transaction; only the statement is closed here. A count of 3 writes REGID 0, 1 and
	 * 2, each with CHECKSUM 0.
	 */
	public void insertRegisters(Connection con, ValidESLBarcode barcode, int count) throws SQLException {
		PreparedStatement statement = null;
		try {
			QueryExecutor qe = new QueryExecutor(con);
			String sql = "INSERT INTO d1plregister (REGPLIDREF,PLBARCODE,REGID,CHECKSUM) VALUES(?,?,?,?)";
			statement = qe.getConnection().prepareStatement(sql);
			for (int i = 0; i < count; i++) {
				statement.setLong(1, barcode.getPLId());
				statement.setString(2, barcode.getBarcode());
				// The register id is cast to a byte, so a count above 128 wraps to negative ids,
				// with 128 becoming -128.
				statement.setByte(3, (byte) i);
				statement.setShort(4, (short) 0);
				statement.executeUpdate();
			}
		} finally {
			closeResources(null, null, statement, null);
		}
	}

	/**
	 * Returns an empty or partial list if the query fails, because the exception is only logged.
	 */
	List<PLRegister> loadRegisters(ValidESLBarcode barcode) {
		String sql = "SELECT REGPLIDREF,PLBARCODE,REGID,CHECKSUM,ESLCHECKSUM FROM d1plregister "
				+ "WHERE REGPLIDREF=" + barcode.getPLId() + " " + "ORDER BY REGID";

		ArrayList<PLRegister> registers = new ArrayList<>();
		ResultSet rs = null;
		try (QueryExecutor qe = new QueryExecutor()) {
			rs = qe.executeQuery(sql);

			while (rs.next()) {
				PLRegister register = new PLRegister((byte) rs.getInt("REGID"), rs.getString("CHECKSUM"),
						rs.getInt("ESLCHECKSUM"));
				// Inserts at index REGID, which works only while the ids run 0, 1, 2 without gaps;
				// ORDER BY REGID supplies that order, and rows 0 and 2 without a 1 would throw
				// IndexOutOfBoundsException.
				registers.add(rs.getInt("REGID"), register);
			}
		} catch (SQLException e) {

			log.error("E42519 : Exception occurred while getting registers from DB in D1", e);

		} finally {
			closeResources(rs, null, null, null);
		}
		return registers;
	}


	/**
	 * The caller owns qe, including its commit and close; both deletes are sent as one batch on
	 * it.
	 */
	public void deleteRegisters(QueryExecutor qe, ValidESLBarcode barcode) throws SQLException {

		if (qe == null) {
			throw new IllegalStateException("QueryExecutor must be supplied and managed.");
		}
		List<String> queries = new ArrayList<>();
		String sql = "DELETE FROM d1plregister WHERE REGPLIDREF=" + barcode.getPLId();
		queries.add(sql);
		sql = "DELETE FROM ecloadedviews WHERE PLID=" + barcode.getPLId();
		queries.add(sql);
		qe.executeBatch(queries);
	}

	/**
	 * Writes only the registers the map reports as changed, all in one transaction committed after
	 * the loop. An SQLException is logged and not rethrown, so the calling command carries on.
	 */
	void updateRegisterChecksums(PricerLabel pricerlabel, PLRequestTypeDataD1ChecksumMap checksums) {
		PreparedStatement statement = null;
		try (QueryExecutor qe = new QueryExecutor(true)) {
			String sql = "UPDATE d1plregister " + "SET CHECKSUM=?,ESLCHECKSUM=? " + "WHERE REGID=? AND REGPLIDREF=?";
			statement = qe.getConnection().prepareStatement(sql);
			for (PLRegister register : checksums.getChangedRegisters()) {
				statement.setString(1, register.getLastSentFrameChksum());
				statement.setInt(2, register.getEslChkSum());
				statement.setByte(3, register.getRegisterId());
				statement.setLong(4, pricerlabel.getBarcode().getPLId());
				statement.executeUpdate();
			}
			qe.commit_transaction();
		} catch (SQLException e) {
			log.error("E42529 : SQLException in PLDBManager updatePLRegisters {}", e.getMessage(), e);
		} finally {
			closeResources(null, null, statement, null);
		}
	}

	/**
	 * Returns 0 when no row matches or the query fails, so callers cannot tell either case from a
	 * stored 0.
	 */
	int getEslChecksum(long plidref, byte regid) {

		String sql = "SELECT ESLCHECKSUM FROM D1PLREGISTER  WHERE REGPLIDREF = ? AND REGID = ?";
		int eslChkSum = 0;
		IConnection conn = null;
		ResultSet rs = null;
		IPreparedStatement stmt = null;
		try {
			conn = dbFactory.createConnection();
			stmt = dbFactory.createPreparedStatement(sql, conn);
			stmt.setLong(1, plidref);
			stmt.setByte(2, regid);

			rs = stmt.executeQuery();
			if (rs.next()) {
				eslChkSum = rs.getInt(1);
			}
		} catch (SQLException e) {
			log.error("E43768 : Exception occured in getBaseModeRegChkSum Method {}", e.getMessage());
		} finally {
			closeResources(rs, stmt, null, conn);
		}
		return eslChkSum;
	}

}

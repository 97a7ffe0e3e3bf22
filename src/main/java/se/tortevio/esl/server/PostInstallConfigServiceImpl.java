/*
 * Reads a JSON file from the config folder, if present, and applies it once. It stores the store
 * name in both the system parameters and the store information record, then adds each listed
 * basestation. The file is deleted afterwards, whether applying it worked or not, so it is applied
 * at most one time. Failures are logged and not rethrown.
 */
package se.tortevio.esl.server;

import java.io.File;
import java.io.IOException;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameter;
import se.tortevio.infrastructure.InfrastructureService;
import se.tortevio.jpa.entity.storeinformation.StoreInformation;
import se.tortevio.storeinformation.StoreInformationService;

@Service( "PostInstallConfigService" )
public class PostInstallConfigServiceImpl implements PostInstallConfigService {

	private static final Logger log = LogManager.getLogger( PostInstallConfigServiceImpl.class );
	public static final String POST_INSTALLER_CONFIG_FILENAME = "PostInstallerConfig.json";

	@Autowired private StoreInformationService storeInformationService;
	@Autowired private SystemParameter systemParameter;
	@Autowired private InfrastructureService infrastructureService;

	@Override
	public void applyPostInstallConfig() {
		// Kept outside the try block so the finally block can delete the file.
		File installerFile = null;

		try {
			installerFile = R3ServerFileUtil.getFile( R3ServerFileUtil.R3Folder.CONFIG, POST_INSTALLER_CONFIG_FILENAME );

			if ( installerFile.exists() ) {
				log.info( "L70246 : Applying installer configuration" );
				ObjectMapper objectMapper = new ObjectMapper();
				// Jackson maps the top-level fields storeName and basestations, each row carrying
				// bsAddr and bsName, through the Lombok-generated setters.
				PostInstallerConfig installerConfig = objectMapper.readValue( installerFile, PostInstallerConfig.class );

				// Runs before basestations, so a basestation failure leaves the store name already
				// saved.
				saveStoreName( installerConfig );
				saveBasestations( installerConfig );

				log.info( "L70247 : Installer configuration successfully applied" );
			}
		} catch ( InitializationException | IOException e ) {
			log.error( "L70248 : Failed to apply installer configuration", e );
		} finally {
			// Runs even when the file was missing. In that case delete returns false and nothing
			// is logged.
			if ( installerFile != null && installerFile.delete() ) {
				log.info( "L70249 : Installer configuration deleted successfully" );
			}
		}
	}

	/**
	 * A missing basestations list is skipped. A failing addBasestation stops the loop, so earlier
	 * rows stay added and later ones are not.
	 */
	private void saveBasestations( PostInstallerConfig installerConfig ) throws InitializationException {
		if ( installerConfig.getBasestations() != null ) {
			for ( BsRow bsRow : installerConfig.getBasestations() ) {
				infrastructureService.addBasestation( bsRow.getBsName(), bsRow.getBsAddr(), null );
			}
		}
	}

	/**
	 * Updates the system parameter and then loads, changes and saves the store information record,
	 * so both hold the same name.
	 */
	private void saveStoreName( PostInstallerConfig installerConfig ) {
		systemParameter.update( SystemParameters.STORE_NAME, installerConfig.getStoreName() );
		StoreInformation storeInformation = storeInformationService.getStoreInformation();
		storeInformation.setStoreName( installerConfig.getStoreName() );
		storeInformationService.saveStoreInformation( storeInformation );
	}

	/**
	 * Lombok generates the getters, setters and no-argument constructor that Jackson needs to bind
	 * the JSON.
	 */
	@NoArgsConstructor
	@Data
	private static class PostInstallerConfig {
		private String storeName;
		private List<BsRow> basestations;
	}

	@NoArgsConstructor
	@Data
	private static class BsRow {
		private String bsAddr;
		private String bsName;
	}
}

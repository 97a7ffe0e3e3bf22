/*
 * Boots the PRC-mode Spring context once for the class and uses its PrcServiceInternal to generate
 * PRC files and install them on the live database. The first test changes a system parameter
 * between generating a configuration PRC and installing it, so the stored value shows whether the
 * install replaced the row. It then checks a full backup's manifest and database script, and that
 * installing it is refused unless the second argument is true. The second test plants a file in
 * the PRC folder and checks that generating a PRC leaves it there.
 */
package se.tortevio.prc_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.jar.JarFile;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration;
import se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration.ConfigChoice;
import se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration.PrcType;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.AppConfigPrc;
import se.tortevio.bootloader.BootStrap;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.log.LogService;

/**
 * Makes a configuration PRC and a full system backup PRC of the database named in
 * config/DatabaseConfiguration.xml and installs them again, in the PRC-mode context that
 * Server.main builds for "prc FILE".
 */
public class PrcRoundTripIT {

    private static AnnotationConfigApplicationContext ctx;
    private static PrcServiceInternal prcService;

    @BeforeClass
    public static void bootPrcMode() throws Exception {
        new LogService().initialize();
        ctx = new AnnotationConfigApplicationContext(AppConfigPrc.class);
        // The steps run in order: logging, context, holder, then bootStrapServerPrc. The service
        // bean is fetched only after the boot.
        PricerApplicationContextHolder.setContext(ctx);
        ctx.getBean(BootStrap.class).bootStrapServerPrc();
        prcService = ctx.getBean(PrcServiceInternal.class);
    }

    @Test
    public void aConfigurationPrcReplacesTheStoresRowsAndABackupPrcInstallsOnlyIntoANewInstallation() throws Exception {
        // The store still holds the row of the setting that the configuration PRC carries.
        SystemParameterInternal parameters = ctx.getBean(SystemParameterInternal.class);
        parameters.update(SystemParameters.EMAIL_SUBJECT, "In the PRC");
        File config = prcService.generatePrc(new PricerPrcConfiguration("PrcRoundTripIT", "test", PrcType.CONFIGURATION,
                Collections.singletonList(ConfigChoice.SYSTEM_CONFIG), null, null), false);
        // The value is changed after the PRC was generated, so only an install that writes the
        // PRC's row brings "In the PRC" back.
        parameters.update(SystemParameters.EMAIL_SUBJECT, "In the store");
        assertTrue(prcService.install(config.getPath(), false));
        assertEquals("In the PRC", parameters.getString(SystemParameters.EMAIL_SUBJECT));
        config.delete();

        File prc = prcService.generatePrc(PricerPrcConfiguration.getFullBackupConfiguration("PrcRoundTripIT", "test"), false);
        // A PRC is read as a jar; the Prc-Type manifest attribute and the database script entry
        // mark it as a full backup.
        try (JarFile jar = new JarFile(prc)) {
            assertEquals("BACKUP", jar.getManifest().getMainAttributes().getValue("Prc-Type"));
            assertNotNull(jar.getJarEntry("Database Scripts/database.sql"));
        }

        // The same backup is refused when the second argument is false and accepted when it is
        // true.
        assertFalse(prcService.install(prc.getPath(), false));
        assertTrue(prcService.install(prc.getPath(), true));
        prc.delete();
    }

    /**
     * The archive of a configuration whose name merely begins with this one's stays.
     */
    @Test
    public void aNewPrcDeletesNoArchiveOfAnotherConfiguration() throws Exception {
        // The name begins with PrcRoundTripIT but belongs to another configuration, and it sits in
        // the folder where generated archives go, so clearing old archives by prefix alone would
        // remove it.
        File other = new File(PrcCreator.getPrcFolder(), "PrcRoundTripIT2_20240131_235959.prc");
        other.createNewFile();
        try {
            prcService.generatePrc(new PricerPrcConfiguration("PrcRoundTripIT", "test", PrcType.CONFIGURATION,
                    Collections.singletonList(ConfigChoice.SYSTEM_CONFIG), null, null), false).delete();
            assertTrue(other.exists());
        } finally {
            other.delete();
        }
    }
}

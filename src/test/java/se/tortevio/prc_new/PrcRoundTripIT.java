package se.tortevio.prc_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.jar.JarFile;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration;
import se.tortevio.bootloader.AppConfigPrc;
import se.tortevio.bootloader.BootStrap;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.log.LogService;

/**
 * Makes a full system backup PRC of the database named in config/DatabaseConfiguration.xml and
 * installs it again, in the PRC-mode context that Server.main builds for "prc FILE".
 */
public class PrcRoundTripIT {

    @Test
    public void aBackupPrcInstallsOnlyIntoANewInstallation() throws Exception {
        new LogService().initialize();
        AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(AppConfigPrc.class);
        PricerApplicationContextHolder.setContext(ctx);
        ctx.getBean(BootStrap.class).bootStrapServerPrc();
        PrcServiceInternal prcService = ctx.getBean(PrcServiceInternal.class);

        File prc = prcService.generatePrc(PricerPrcConfiguration.getFullBackupConfiguration("PrcRoundTripIT", "test"), false);
        try (JarFile jar = new JarFile(prc)) {
            assertEquals("BACKUP", jar.getManifest().getMainAttributes().getValue("Prc-Type"));
            assertNotNull(jar.getJarEntry("Database Scripts/database.sql"));
        }

        assertFalse(prcService.install(prc.getPath(), false));
        assertTrue(prcService.install(prc.getPath(), true));
        prc.delete();
    }
}

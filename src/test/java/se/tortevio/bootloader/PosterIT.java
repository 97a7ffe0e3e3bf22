package se.tortevio.bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.poster.PosterConfiguration;
import se.tortevio.basesupport.pojo.poster.PosterStatus;
import se.tortevio.basesupport.pojo.poster.template.PosterDesign;
import se.tortevio.basesupport.pojo.poster.template.PosterTemplateBase;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.log.LogService;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.webcontainer.PublicServices;

/**
 * Boots the server as BootStrapIT does, with the shipped unsigned drivers allowed (the poster
 * driver drivers/9501-1.0.0.esl among them), and works with posters as a web application does
 * through PublicServices: a design is saved as a model of the poster product, and a poster at
 * 127.0.0.1 is added.
 */
public class PosterIT {

	@Test
	public void aSavedDesignBecomesAPosterModelAndAnAddedPosterIsListed() throws Exception {
		new LogService().initialize();
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(AppConfig.class);
		PricerApplicationContextHolder.setContext(ctx);
		ctx.getBean(SystemParameterInternal.class).update(SystemParameters.DRIVER_SIGNATURE_DN, "nocert");
		ctx.getBean(BootStrap.class).bootStrapServer();
		PublicServices services = ctx.getBean(PublicServices.class);

		PosterDesign design = new PosterDesign();
		design.setName("Offer " + System.currentTimeMillis());
		design.setTestItems(Collections.emptyList());
		PosterTemplateBase saved = services.getPosterService().savePosterTemplate(design, false);
		assertEquals(design.getName(), services.getPosterService().loadPosterTemplate(saved.getId()).getName());
		assertTrue(services.getConfigService().getModel(new ConfigId(saved.getModelId())).isPosterModel());
		assertEquals(EslDisplayType.POSTER, services.getConfigService().getModel(new ConfigId(saved.getModelId())).getProduct().getDisplayType());

		// A poster not added before, whatever the database holds from earlier runs.
		String barcode = "D9501" + System.currentTimeMillis() / 1000;
		services.getPosterConfigurationService().createPosterConfiguration(new ESLBarcode(barcode), "127.0.0.1", "0.1");
		PosterConfiguration poster = services.getPosterConfigurationService().getAllPosterConfigurations().stream()
				.filter(p -> p.getHwid().getBarcode().equals(barcode)).findFirst().get();
		assertEquals("127.0.0.1", poster.getIpAddress());
		assertEquals(PosterStatus.DISCOVERED, poster.getStatus());
	}
}

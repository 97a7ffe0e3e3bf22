package se.tortevio.bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import se.tortevio.basesupport.pojo.infrastructure.LinkDepartment;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.poster.PosterConfiguration;
import se.tortevio.basesupport.pojo.poster.PosterNetworkConfiguration;
import se.tortevio.basesupport.pojo.poster.PosterStatus;
import se.tortevio.basesupport.pojo.poster.template.PosterDesign;
import se.tortevio.basesupport.pojo.poster.template.PosterTemplateBase;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.interfaces.public_5_0.Item_5_0;
import se.tortevio.interfaces.public_5_0.PosterItem_5_0;
import se.tortevio.interfaces.public_5_0.PricerPublicAPI_5_0;
import se.tortevio.log.LogService;
import se.tortevio.plframetransmission.LinkDepartmentService;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.enums.WLanType;
import se.tortevio.stubs.poster.Poster;
import se.tortevio.webcontainer.PublicServices;

/**
 * Boots the server as BootStrapIT does, with the shipped unsigned drivers allowed (the poster
 * driver drivers/9501-1.0.0.esl among them), and works with posters as a web application does
 * through PublicServices: a design is saved as a model of the poster product, and a poster at
 * 127.0.0.1 is added. A poster at 127.0.0.17 is the poster stand-in, on port 22 there (run as root).
 */
public class PosterIT {

	private static AnnotationConfigApplicationContext ctx;
	private static PublicServices services;

	@BeforeClass
	public static void bootServer() throws Exception {
		new LogService().initialize();
		ctx = new AnnotationConfigApplicationContext(AppConfig.class);
		PricerApplicationContextHolder.setContext(ctx);
		// Set before the boot so the unsigned poster driver is allowed when the server loads it.
		ctx.getBean(SystemParameterInternal.class).update(SystemParameters.DRIVER_SIGNATURE_DN, "nocert");
		ctx.getBean(BootStrap.class).bootStrapServer();
		services = ctx.getBean(PublicServices.class);
	}

	@Test
	public void aSavedDesignBecomesAPosterModelAndAnAddedPosterIsListed() throws Exception {
		PosterDesign design = new PosterDesign();
		// A millisecond suffix gives each run its own design name.
		design.setName("Offer " + System.currentTimeMillis());
		design.setTestItems(Collections.emptyList());
		// The returned template carries the id and model id that the stored copy and its model are
		// looked up by.
		PosterTemplateBase saved = services.getPosterService().savePosterTemplate(design, false);
		assertEquals(design.getName(), services.getPosterService().loadPosterTemplate(saved.getId()).getName());
		// The model made for the design must be a poster model of a product whose display type is
		// POSTER.
		assertTrue(services.getConfigService().getModel(new ConfigId(saved.getModelId())).isPosterModel());
		assertEquals(EslDisplayType.POSTER, services.getConfigService().getModel(new ConfigId(saved.getModelId())).getProduct().getDisplayType());

		// A poster not added before, whatever the database holds from earlier runs.
		String barcode = "D9501" + System.currentTimeMillis() / 1000;
		// The poster is then found by barcode among all configurations; get() fails the test if it
		// is missing.
		services.getPosterConfigurationService().createPosterConfiguration(new ESLBarcode(barcode), "127.0.0.1", "0.1");
		PosterConfiguration poster = services.getPosterConfigurationService().getAllPosterConfigurations().stream()
				.filter(p -> p.getHwid().getBarcode().equals(barcode)).findFirst().get();
		assertEquals("127.0.0.1", poster.getIpAddress());
		// A poster that has only been added starts as DISCOVERED.
		assertEquals(PosterStatus.DISCOVERED, poster.getStatus());
		// No model is linked to the new poster yet; the 5.0 API gives it without a model name.
		assertEquals(barcode, BootStrapIT.publicApi50(ctx.getBean(BootStrap.class)).getPoster(barcode).getId());
	}

	/**
	 * The 5.0 API as the server joins it links a poster's items at positions 0..n-1, invisible ones
	 * too.
	 */
	@Test
	public void setPosterItemsLinksEveryItem() throws Exception {
		PosterDesign design = new PosterDesign();
		design.setName("Items " + System.currentTimeMillis());
		design.setTestItems(Collections.emptyList());
		services.getPosterService().savePosterTemplate(design, false);
		PricerPublicAPI_5_0 api = BootStrapIT.publicApi50(ctx.getBean(BootStrap.class));
		// P2 is made with false and the other two with true; the list read back must equal the one
		// sent, order and flags included.
		List<PosterItem_5_0> items = Arrays.asList(new PosterItem_5_0("P1", true), new PosterItem_5_0("P2", false), new PosterItem_5_0("P3", true));
		api.updateItems(Arrays.asList(new Item_5_0("P1", Collections.emptyList()), new Item_5_0("P2", Collections.emptyList()),
				new Item_5_0("P3", Collections.emptyList())));
		// Only P3, the last item sent, is polled for, up to 50 × 200 ms.
		for (int i = 0; i < 50 && api.getItem("P3") == null; i++) {
			Thread.sleep(200);
		}

		// A link needs a link department: the one LinkItemToLabelIT makes.
		ctx.getBean(LinkDepartmentService.class).createDepartment(new LinkDepartment("Store", "Store", "BS1|1:1", true));
		// Eight digits, apart from the other tests' posters.
		String barcode = "D9501" + (System.currentTimeMillis() / 1000 - 1700000000);
		// The result of setPosterItems comes back as the string SUCCESS.
		assertEquals("SUCCESS", api.setPosterItems(barcode, items));
		assertEquals(items, api.getPosterItems(barcode));
	}

	/**
	 * The static template is read from the class path, filled and copied to the poster by scp,
	 * then moved into place and the poster rebooted, each with sudo.
	 */
	@Test
	public void staticNetworkConfigurationReachesThePosterAsAFilledTemplate() throws Exception {
		Path folder = Files.createTempDirectory("poster");
		SshServer standIn = Poster.start("127.0.0.17", "poster", "secret", folder);
		try {
			// Nine digits where the other test's poster has ten.
			String barcode = "D9501" + (System.currentTimeMillis() / 1000 - 1000000000);
			// A wired static configuration with address, netmask, an empty gateway and one DNS
			// server.
			String interfaces = configureNetwork(folder, barcode,
					new PosterNetworkConfiguration(false, null, null, null, null, false, "10.0.0.5", "255.255.255.0", "", "10.0.0.1"));
			// The empty gateway is written as a commented-out line, so the file keeps the line but
			// sets no gateway.
			assertTrue(interfaces, interfaces.contains("iface eth0 inet static\n        address 10.0.0.5\n        netmask 255.255.255.0\n"
					+ "#        gateway \n        dns-nameservers 10.0.0.1\n"));
			// The reboot goes out as the session closes; the stand-in may record it a little later.
			Path commands = folder.resolve("commands.log");
			// Polls commands.log up to 50 × 100 ms until all three commands are there.
			for (int i = 0; i < 50 && Files.readAllLines(commands).size() < 3; i++) {
				Thread.sleep(100);
			}
			// The file goes to /tmp first and is only then copied to /etc/network, and the poster
			// rebooted, both with sudo reading its password from standard input.
			assertEquals(Arrays.asList("scp -p -t /tmp/interfaces", "sudo -S -p '' cp /tmp/interfaces /etc/network", "sudo -S -p '' reboot"),
					Files.readAllLines(commands));
		} finally {
			standIn.stop();
		}
	}

	/**
	 * A WPA enterprise template gets the identity and password as typed, backslash and dollars too.
	 */
	@Test
	public void wirelessConfigurationReachesThePosterWithItsValuesAsTyped() throws Exception {
		Path folder = Files.createTempDirectory("poster");
		SshServer standIn = Poster.start("127.0.0.17", "poster", "secret", folder);
		try {
			// Nine digits, apart from the static configuration's poster.
			String barcode = "D9501" + (System.currentTimeMillis() / 1000 - 1500000000);
			// The backslash in the identity and the dollars in the password must reach the
			// template unescaped.
			String interfaces = configureNetwork(folder, barcode,
					new PosterNetworkConfiguration(true, WLanType.WPA_ENT, "Store", "pa$$word", "STORE\\poster", true, null, null, null, null));
			assertTrue(interfaces, interfaces.contains("wpa-identity STORE\\poster\n        wpa-password pa$$word"));
		} finally {
			standIn.stop();
		}
	}

	/**
	 * Logs in to the poster stand-in at 127.0.0.17, configures the network of a new poster there
	 * and returns the interfaces file that the poster received.
	 */
	private String configureNetwork(Path folder, String barcode, PosterNetworkConfiguration configuration) throws Exception {
		ctx.getBean(SystemParameterInternal.class).update(SystemParameters.POSTER_USERNAME, "poster");
		ctx.getBean(SystemParameterInternal.class).update(SystemParameters.POSTER_PASSWORD, "secret");
		services.getPosterConfigurationService().createPosterConfiguration(new ESLBarcode(barcode), "127.0.0.17", "0.1");
		// The file is read right after this call, so the test relies on the copy being finished
		// when configureNetwork returns.
		services.getPosterConfigurationService().configureNetwork(new ValidESLBarcode(barcode), configuration);
		return new String(Files.readAllBytes(folder.resolve("tmp/interfaces")), "UTF-8");
	}
}

package se.tortevio.bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.infrastructure.BasestationAddress;
import se.tortevio.basesupport.pojo.infrastructure.LinkDepartment;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.link.LinkStatus;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.interfaces.public_5_0.ESL_5_0;
import se.tortevio.interfaces.public_5_0.Item_5_0;
import se.tortevio.interfaces.public_5_0.PricerPublicAPI_5_0;
import se.tortevio.interfaces.public_5_0.PropertyId_5_0;
import se.tortevio.interfaces.public_5_0.PropertyValue_5_0;
import se.tortevio.log.LogService;
import se.tortevio.plframetransmission.LinkDepartmentService;
import se.tortevio.pricerlabel.LinkParameters;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.serverapi.LinkTrxGroup;
import se.tortevio.stubs.basestation.BasestationStandIn;
import se.tortevio.webcontainer.PublicServices;

/**
 * Boots the server as BootStrapIT does, with the shipped unsigned driver allowed and the shipped
 * ESL configuration, and links an item to a label of the shipped type. The public API's link is
 * licensed, so the link is queued as a back office link command queues it. The basestation
 * stand-in plays the store's basestation with its labels in range, so the label hears its frames
 * and ends up to date; an unlink through the label service that web applications use frees it.
 */
public class LinkItemToLabelIT {

	private static AnnotationConfigApplicationContext ctx;
	private static PricerPublicAPI_5_0 api;
	private static BasestationStandIn standIn;

	@BeforeClass
	public static void bootServerWithBasestation() throws Exception {
		new LogService().initialize();
		ctx = new AnnotationConfigApplicationContext(AppConfig.class);
		PricerApplicationContextHolder.setContext(ctx);
		ctx.getBean(SystemParameterInternal.class).update(SystemParameters.DRIVER_SIGNATURE_DN, "nocert");
		BootStrap bootStrap = ctx.getBean(BootStrap.class);
		bootStrap.bootStrapServer();

		api = BootStrapIT.publicApi50(bootStrap);
		assertNotNull(api.updateItems(Collections.singletonList(new Item_5_0("4321", Collections.emptyList()))));
		for (int i = 0; i < 50 && api.getItem("4321") == null; i++) {
			Thread.sleep(200);
		}

		standIn = startBasestationBS1(ctx);
	}

	/**
	 * Starts the basestation stand-in and makes it the store's basestation BS1, with the
	 * back-office department Store on its transceiver group. The licence holds one basestation and
	 * the store one back-office department, so the ITs that link labels share these.
	 */
	static BasestationStandIn startBasestationBS1(AnnotationConfigApplicationContext ctx) throws Exception {
		BasestationStandIn standIn = new BasestationStandIn(0, false);
		new Thread(standIn, "Basestation stand-in").start();
		String address = "127.0.0.1:" + standIn.getPort();
		InfrastructureServiceInternal infrastructure = ctx.getBean(InfrastructureServiceInternal.class);
		if (infrastructure.getBasestationByName("BS1") == null) {
			infrastructure.addBasestation("BS1", address, "BS1");
		} else {
			infrastructure.editBaseStationAddress("BS1", new BasestationAddress(address));
		}
		for (int i = 0; i < 150 && infrastructure.getBasestationByName("BS1").getState() != BasestationState.IRREADY; i++) {
			Thread.sleep(200);
		}
		ctx.getBean(LinkDepartmentService.class).createDepartment(new LinkDepartment("Store", "Store", "BS1|1:1", true));
		return standIn;
	}

	@AfterClass
	public static void stopBasestation() throws Exception {
		standIn.close();
	}

	@Test
	public void linkingAnItemUpdatesTheLabel() throws Exception {
		// A label not seen before, whatever the database holds from earlier runs.
		String barcode = "A1234" + System.currentTimeMillis() / 1000;
		ESL_5_0 esl = link(barcode, null);
		assertEquals("4321", esl.getItemOrder().get(0).getItemId());
		assertEquals(1, esl.getConfigId());
		assertEquals(ESLState.OK.getId(), esl.getEslState());
	}

	/**
	 * The link's properties go with the link row that the unlink deletes, and the label's ESL
	 * properties with the label row.
	 */
	@Test
	public void unlinkingALabelWhoseLinkHasPropertiesFreesIt() throws Exception {
		String barcode = "A1234" + (System.currentTimeMillis() / 1000 + 1);
		assertEquals(ESLState.OK.getId(), link(barcode, Collections.singletonList(new PropertyValue(SystemDefinedItemProperty.FACINGS, "3"))).getEslState());
		ESL_5_0 located = new ESL_5_0();
		located.setBarcode(barcode);
		located.setEslProperties(Collections.singletonList(new PropertyValue_5_0(new PropertyId_5_0("PLLOCATION", null), "Aisle5")));
		assertNotNull(api.updateEslProperties(Collections.singletonList(located)));
		for (int i = 0; i < 100 && api.getESL(barcode).getEslProperties().stream().noneMatch(p -> "Aisle5".equals(p.getValue())); i++) {
			Thread.sleep(200);
		}
		assertTrue(api.getESL(barcode).getEslProperties().stream().anyMatch(p -> "Aisle5".equals(p.getValue())));

		LinkStatus status = ctx.getBean(PublicServices.class).getPricerLabelService().unlink(new ESLBarcode(barcode), new LinkTrxGroup("BS1|1:1", null), null, 20000);
		assertTrue(status.getResultCode().toString(), status.getResultCode().isSuccess());
		for (int i = 0; i < 100 && api.getESL(barcode) != null; i++) {
			Thread.sleep(200);
		}
		assertNull(api.getESL(barcode));
		// A refresh of the freed label finds no link to refresh.
		assertEquals("SUCCESS", api.refreshLabels(Collections.singletonList(barcode)));
	}

	@Test
	public void renamedDepartmentKeepsItsTrxGroupUnderTheNewName() throws Exception {
		LinkDepartmentService departments = ctx.getBean(LinkDepartmentService.class);
		String name = "Fruit" + System.currentTimeMillis();
		departments.createDepartment(new LinkDepartment(name, "Fruit", "BS1|1:1", false));
		departments.changeDepartmentName(name, name + "X");
		assertFalse(departments.doesLinkDepartmentExist(name));
		assertEquals("BS1|1:1", departments.getDepartment(name + "X").getTrxGroup());
	}

	private static ESL_5_0 link(String barcode, List<PropertyValue> properties) throws Exception {
		ResultCode code = ctx.getBean(PricerLabelServiceInternal.class).linkLabel(ValidESLBarcode.createFromSafeSource(barcode),
				ctx.getBean(ItemServiceInternal.class).getValidItemId("4321"), null, new LinkTrxGroup("BS1|1:1", null), null,
				new LinkParameters(0, true), properties, null, true);
		assertEquals(ResultCode.PENDING, code);

		ESL_5_0 esl = api.getESL(barcode);
		for (int i = 0; i < 100 && (esl == null || esl.getEslState() == ESLState.WAITING_FOR_UPDATE.getId()); i++) {
			Thread.sleep(200);
			esl = api.getESL(barcode);
		}
		return esl;
	}
}

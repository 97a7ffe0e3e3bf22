package se.tortevio.bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.infrastructure.LinkDepartment;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.interfaces.public_5_0.ESL_5_0;
import se.tortevio.interfaces.public_5_0.Item_5_0;
import se.tortevio.interfaces.public_5_0.PricerPublicAPI_5_0;
import se.tortevio.log.LogService;
import se.tortevio.plframetransmission.LinkDepartmentService;
import se.tortevio.pricerlabel.LinkParameters;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.serverapi.LinkTrxGroup;

/**
 * Boots the server as BootStrapIT does, with the shipped unsigned driver allowed and the shipped
 * ESL configuration, and links an item to a label of the shipped type. The public API's link is
 * licensed, so the link is queued as a back office link command queues it. A basestation that
 * does not answer stands in the store: the label request is built down to its frames, and the
 * basestation's NACK sends the label to roaming, where a failure to build them fails it.
 */
public class LinkItemToLabelIT {

	@Test
	public void linkingAnItemBuildsTheLabelRequestDownToItsFrames() throws Exception {
		new LogService().initialize();
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(AppConfig.class);
		PricerApplicationContextHolder.setContext(ctx);
		ctx.getBean(SystemParameterInternal.class).update(SystemParameters.DRIVER_SIGNATURE_DN, "nocert");
		BootStrap bootStrap = ctx.getBean(BootStrap.class);
		bootStrap.bootStrapServer();

		Field apiField = BootStrap.class.getDeclaredField("pricerPublicAPI_5_0");
		apiField.setAccessible(true);
		PricerPublicAPI_5_0 api = (PricerPublicAPI_5_0) apiField.get(bootStrap);
		assertNotNull(api.updateItems(Collections.singletonList(new Item_5_0("4321", Collections.emptyList()))));
		for (int i = 0; i < 50 && api.getItem("4321") == null; i++) {
			Thread.sleep(200);
		}

		InfrastructureServiceInternal infrastructure = ctx.getBean(InfrastructureServiceInternal.class);
		if (infrastructure.getBasestationByName("BS1") == null) {
			infrastructure.addBasestation("BS1", "127.0.0.1", "BS1");
		}
		for (int i = 0; i < 50 && infrastructure.getBasestationByName("BS1").getState() != BasestationState.FAULTY; i++) {
			Thread.sleep(200);
		}
		ctx.getBean(LinkDepartmentService.class).createDepartment(new LinkDepartment("Store", "Store", "BS1|1:1", true));

		// A label not seen before, whatever the database holds from earlier runs.
		String barcode = "A1234" + System.currentTimeMillis() / 1000;
		ResultCode code = ctx.getBean(PricerLabelServiceInternal.class).linkLabel(ValidESLBarcode.createFromSafeSource(barcode),
				ctx.getBean(ItemServiceInternal.class).getValidItemId("4321"), null, new LinkTrxGroup("BS1|1:1", null), null,
				new LinkParameters(0, true), null, null, true);
		assertEquals(ResultCode.PENDING, code);

		ESL_5_0 esl = api.getESL(barcode);
		for (int i = 0; i < 50 && (esl == null || esl.getEslState() == ESLState.WAITING_FOR_UPDATE.getId()); i++) {
			Thread.sleep(200);
			esl = api.getESL(barcode);
		}
		assertEquals("4321", esl.getItemOrder().get(0).getItemId());
		assertEquals(1, esl.getConfigId());
		assertEquals(ESLState.ROAMING.getId(), esl.getEslState());
	}
}

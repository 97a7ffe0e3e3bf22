/*
 * Runs one ItemDelayedJob.execute with its services replaced by dynamic proxies from stub, so the
 * job sees exactly one delayed row that has no columns. The test only checks that execute returns;
 * the timeout turns a hang into a failure.
 */
package se.tortevio.item;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.PricerLabelDao;

public class ItemDelayedJobTest {

	/**
	 * A delayed row that ends the worker with an exception (here the item id property is unknown)
	 * still releases the job thread, so the next timed update can run.
	 */
	@Test(timeout = 10000)
	public void aFailingWorkerReleasesTheJobThread() {
		new ItemDelayedJob(stub(ItemServiceInternal.class), null, null, stub(PricerLabelDao.class),
				stub(ItemPropertyServiceInternal.class), stub(DateTimeService.class),
				stub(ESLConfigurationServiceInternal.class), null, null).execute(null);
	}

	/**
	 * Answers getItemDelayed with one empty row, other lists with none, booleans with false and
	 * anything else with null.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T stub(Class<T> type) {
		// Order matters: getItemDelayed is matched by name first, since it also returns a List and
		// would otherwise get the empty one. Boolean methods need false because a null return
		// cannot be unboxed to a primitive.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getName().equals("getItemDelayed") ? Collections.singletonList(new HashMap<>())
						: method.getReturnType() == List.class ? Collections.emptyList()
						: method.getReturnType() == boolean.class ? false : null);
	}
}

/*
 * Drives ServerAlertServiceImpl with a repository proxy that supports only save, and checks how
 * addOrRemoveAlert treats alerts sharing a name, message key and arguments. A new alert returns
 * its saved id and a duplicate returns null. Since any other repository call throws,
 * getServerAlerts must be answered from the service's own list.
 */
package se.tortevio.jpa.entity.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

import se.tortevio.esl.server.ServerAlertServiceImpl;
import se.tortevio.jpa.repositories.ServerAlertRepository;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;

public class ServerAlertTest {

    /**
     * The repository only numbers what it saves, as the database would.
     */
    private static ServerAlertRepository numberingRepository() {
        // The counter starts at 0, so saved alerts get ids 1, 2, 3 in save order.
        AtomicLong ids = new AtomicLong();
        return (ServerAlertRepository) Proxy.newProxyInstance(ServerAlertRepository.class.getClassLoader(),
                new Class<?>[] { ServerAlertRepository.class }, (proxy, method, args) -> {
                    if (!"save".equals(method.getName())) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    ServerAlert alert = (ServerAlert) args[0];
                    alert.setId(ids.incrementAndGet());
                    return alert;
                });
    }

    @Test
    public void aNewAlertOfTheSameKindIsNotAddedTwiceAndAnOkOneClearsIt() {
        ServerAlertServiceImpl service = new ServerAlertServiceImpl(numberingRepository(), null, null);

        Long id = service.addOrRemoveAlert(new ServerAlert(AlertSeverity.WARNING, AlertName.Infrastructure, true,
                "alert.message.fail.trx", new Object[] { "bs1", "0x1" }));
        // This alert has the same name, message and arguments as the first but ERROR severity; it
        // still counts as the same alert, so nothing is saved and null comes back.
        assertNull(service.addOrRemoveAlert(new ServerAlert(AlertSeverity.ERROR, AlertName.Infrastructure, true,
                "alert.message.fail.trx", new Object[] { "bs1", "0x1" })));
        // Other values make another alert.
        assertTrue(service.addOrRemoveAlert(new ServerAlert(AlertSeverity.WARNING, AlertName.Infrastructure, true,
                "alert.message.fail.trx", new Object[] { "bs2", "0x1" })) != null);
        assertEquals(2, service.getServerAlerts().size());

        // OK severity with bs1's arguments removes the bs1 alert instead of adding one, leaving
        // only the bs2 alert.
        service.addOrRemoveAlert(new ServerAlert(AlertSeverity.OK, AlertName.Infrastructure, true,
                "alert.message.fail.trx", new Object[] { "bs1", "0x1" }));
        assertEquals(1, service.getServerAlerts().size());
        // The survivor is the bs2 alert with id 2, not the first alert's id 1.
        assertTrue(service.getServerAlerts().get(0).getId() != id.longValue());
    }
}

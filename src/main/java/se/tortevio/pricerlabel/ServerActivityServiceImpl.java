/*
 * Reports whether the server is busy, as a Spring service. It combines the label lifecycle
 * service's busy flag with whether the infrastructure service reports a transmission group
 * currently transmitting. The constructor parameter names are declared for injection.
 */
package se.tortevio.pricerlabel;

import java.beans.ConstructorProperties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

import lombok.AllArgsConstructor;
import se.tortevio.infrastructure.InfrastructureService;

@Service("ServerActivityService")
@AllArgsConstructor(onConstructor_=@ConstructorProperties({ "infraService", "plLifeCycleService" }))
public class ServerActivityServiceImpl implements ServerActivityService {
	private static final Logger logger = LogManager.getLogger(ServerActivityServiceImpl.class);

	private final InfrastructureService infrastructureService;
	private final PLLifeCycleService lifeCycleService;

	@Override
	public boolean isServerActive() {
		// Either condition is enough; a non-null transmitting group id counts as active even while
		// the lifecycle service is idle.
		return lifeCycleService.isBusy() || infrastructureService.getCurrentTransmittingTrxGroupId() != null;
	}
}

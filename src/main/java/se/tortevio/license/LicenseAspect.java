/*
 * Spring AOP aspect that lets a public method annotated with LicenseRequired run only when the
 * license service reports that the annotation's feature is present.
 */
package se.tortevio.license;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class LicenseAspect {

    private static final Logger log = LogManager.getLogger(LicenseAspect.class);

    @Autowired
    private LicenseServiceInternal licenseService;

    /**
     * Matches the execution of any public method; it is combined below with the annotation check.
     */
    @Pointcut("execution(public * *(..))")
    public void anyPublicMethod() {
    }

    /**
     * Binds the annotation instance so that its feature and silent flag can be read on each call.
     */
    @Around("anyPublicMethod() && @annotation(licenseRequired)")
    public Object checkLicense(ProceedingJoinPoint joinPoint, LicenseRequired licenseRequired) throws Throwable {
        LicenseFeature feature = licenseRequired.value();
        if (licenseService.hasFeature(feature)) {
            return joinPoint.proceed();
        } else {
            // When the feature is missing, a silent annotation makes the call return null without
            // running; otherwise a warning is logged and NotLicensedException is thrown.
            if (!licenseRequired.silent()) {
                log.warn("L44768 : License feature " + feature.name() + " is not available");
                throw new NotLicensedException(feature);
            }
            else return null;
        }
    }

}

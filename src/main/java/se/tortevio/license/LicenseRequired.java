/*
 * A method annotation kept at run time so it can be read on each call. value names the single
 * feature required, and silent picks null over an exception.
 */
package se.tortevio.license;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method that runs only when the license holds the feature (see LicenseAspect). A
 * silent method is skipped and returns null instead of throwing NotLicensedException.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface LicenseRequired {

    LicenseFeature value();

    /**
     * Defaults to false, so an unlicensed call throws unless silent is set to true.
     */
    boolean silent() default false;
}

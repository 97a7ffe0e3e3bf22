package se.tortevio.basesupport.annotations;

/**
 * Marker related to the system that obfuscates the code
 * (e.g. shades and obfuscates names of classes and methods).
 * <p>
 * Typical use is to exclude a class, a method (or field)
 * from being obfuscated (marked for the shader). Also
 * it is possible to control the children of a class
 * <p>
 * If nothing is specified inside the annotation, everything is excluded.
 */
@SuppressWarnings("JavadocReference")
public @interface Obfuscation {

    /**
     * Exclude this thing from obfuscation or not
     */
    boolean exclude() default true;

    /**
     * Whether or not to apply to children as well
     */
    boolean applyToMembers() default true;
}

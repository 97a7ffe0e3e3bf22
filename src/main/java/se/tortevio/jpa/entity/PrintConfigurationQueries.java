/*
 * Holds the names of named queries used by the print configuration entities, so declarations and
 * callers share one constant instead of repeating string literals.
 */
package se.tortevio.jpa.entity;

public class PrintConfigurationQueries {

    public static final String DELETE_ALL_HOSTS = "PrintConfigurationQueries.DeleteAllHosts";
    public static final String DELETE_ALL_MODELS = "PrintConfigurationQueries.DeleteAllModels";
    public static final String FIND_ALL_STICKERS = "PrintConfigurationQueries.FindAllStickerSizes";
}

/*
 * Alert categories. Any name-based serialized form follows these constant names, so renaming one
 * changes that form.
 */
package se.tortevio.serverapi.enums;

public enum AlertName {
    Certificate,
    EslConfiguration,
    EslLowBattery,
    ESLRoamingLevel,
    FailESL,
    Infrastructure,
    LabRelease,
    License,
    Poster,
    ScheduledJob,
    Security,
    Statistics,
    Stickers,
    StoreConfiguration
}

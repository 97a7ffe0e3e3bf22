/*
 * Five file kinds; every FileSource lookup and listing names one of them.
 */
package se.tortevio.basesupport.pojo.file;

/**
 * The kinds of files served by ServerFileSource, each from its own folder.
 */
public enum FileType {
    Image,
    DmTemplate,
    EslDriver,
    EslFont,
    PosterFont;
}

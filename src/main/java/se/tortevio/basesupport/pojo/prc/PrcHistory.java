/*
 * One row of PRC install history. Apart from id, every field is text, and only executionDate is a
 * Date; creationDate stays a String, so nothing here parses it.
 */
package se.tortevio.basesupport.pojo.prc;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One installed PRC configuration: who made it, for whom, its version and when it was run.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PrcHistory implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String historyID;
    private String author;
    private String creationDate;
    private String customer;
    private String revision;
    private String version;
    private String buildNumber;
    private String supportedProducts;
    private Date executionDate;
}

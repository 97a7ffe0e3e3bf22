/*
 * A value object for one day of label activity: four counts keyed by date. Lombok supplies the
 * accessors, equality and both constructors, and the counts are plain ints that start at zero.
 */
package se.tortevio.basesupport.pojo.report;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The label activity of one day: price changes, links, unlinks and price display problems.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EslHistory implements Serializable {
    private static final long serialVersionUID = 1L;

    private Date date;
    private int changes;
    private int links;
    private int unlinks;
    private int priceDisplayProblems;
}

/*
 * One point in a per-state label count series: a date, the state number as stored, and how many
 * labels were in that state. Lombok's accessors and constructors fill the fields.
 */
package se.tortevio.basesupport.pojo.report;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How many labels were in one state on one day. The state is the stored ESLState number.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EslStatusHistory implements Serializable {
    private static final long serialVersionUID = 1L;

    private Date date;
    private int state;
    private int noOfEsls;
}

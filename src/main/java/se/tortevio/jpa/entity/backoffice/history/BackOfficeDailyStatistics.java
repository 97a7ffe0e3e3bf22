/*
 * Maps backoffice_daily_statistics with one row per period: its start and end as timestamps and
 * five counts. The explicit FROM_DATE and TO_DATE names matter, because FROM and TO are SQL
 * reserved words and would need quoting as column names.
 */
package se.tortevio.jpa.entity.backoffice.history;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Back office counts of the commands finished between from and to, taken once a day.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "backoffice_daily_statistics")
public class BackOfficeDailyStatistics {

    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private Long id;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "FROM_DATE")
    private Date from;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "TO_DATE")
    private Date to;

    /**
     * The counts are primitive ints, so they default to 0 and a NULL column cannot be loaded into
     * them.
     */
    @Column(name = "ITEMS_UPDATES")
    private int itemsUpdates;

    @Column(name = "LABEL_UPDATES")
    private int labelUpdates;

    @Column(name = "PRICE_UPDATED")
    private int priceUpdated;

    @Column(name = "LABELS_OK")
    private int labelsOk;

    @Column(name = "LABELS_ROAMING")
    private int labelsRoaming;
}

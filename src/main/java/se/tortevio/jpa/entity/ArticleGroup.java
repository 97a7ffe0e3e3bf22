/*
 * Each row belongs to one ArticleGroupConfiguration through ARTICLE_GROUP_CONFIGURATION_ID and
 * records one property value, its creation time, a label count and the encoded position and shape.
 * Ids come from the generator registered as PricerGenerator. The equals and hashCode that @Data
 * generates include the configuration, so comparing two groups also compares their configurations.
 */
package se.tortevio.jpa.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The labels of one value of a configured item property, as a position and a shape in the store.
 * Position and shape are the encoded strings of ConversionUtil; submitted tells whether the cloud
 * has the group as it is now.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "article_group")
public class ArticleGroup {

    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "ARTICLE_GROUP_CONFIGURATION_ID")
    private ArticleGroupConfiguration articleGroupConfiguration;

    @Column(name = "PROPERTY_VALUE")
    private String propertyValue;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CREATED")
    private Date created;

    /**
     * Boxed, so an unset count is null rather than 0.
     */
    @Column(name = "NUMBER_OF_LABELS")
    private Integer numberOfLabels;

    @Lob
    @Column(name = "POSITION")
    private String position;

    @Lob
    @Column(name = "SHAPE")
    private String shape;

    /**
     * A boxed Boolean can hold null as well as true and false, so unboxing it without a check can
     * throw.
     */
    @Column(name = "SUBMITTED")
    private Boolean submitted;
}

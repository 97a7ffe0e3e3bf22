/*
 * Maps article_group_configuration: an id from PricerGenerator and a property name. ArticleGroup
 * rows point to it through ARTICLE_GROUP_CONFIGURATION_ID; this side maps no collection back to
 * them.
 */
package se.tortevio.jpa.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The item property whose values the article groups are built from; one group per value.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "article_group_configuration")
public class ArticleGroupConfiguration {

    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private Long id;

    @Column(name = "PROPERTY_NAME")
    private String propertyName;
}

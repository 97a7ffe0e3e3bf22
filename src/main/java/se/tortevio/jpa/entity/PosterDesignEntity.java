/*
 * Maps poster_design: a model id, the template JSON in a large object column, its type name and a
 * displayed flag.
 */
package se.tortevio.jpa.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A poster template as JSON. The type is the simple class name of the template, and an id of 0
 * means not stored yet.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "poster_design")
public class PosterDesignEntity {

    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private int id;

    @Column(name = "MODELID")
    private int modelid;

    @Lob
    @Column(name = "TEMPLATE")
    private String template;

    @Column(name = "TYPE")
    private String type;

    /**
     * Boxed, so a row can hold null as well as true or false.
     */
    @Column(name = "DISPLAYED")
    private Boolean displayed;
}

/*
 * Composite key class for the label image entity, pairing barcode text with register. Its field
 * names and types must match the entity's two @Id fields for the @IdClass mapping.
 */
package se.tortevio.jpa.entity;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"rawBarcode", "register"})))
@NoArgsConstructor
public class PricerlabelImageEntityPK implements Serializable{

    @Id
    @Column(name = "barcode")
    private String rawBarcode;

    @Id
    @Column(name = "register")
    private int register;
}

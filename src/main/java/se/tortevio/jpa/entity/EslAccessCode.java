/*
 * Maps one row per barcode to a numeric access code and a released flag; Lombok generates the
 * accessors and both constructors.
 */
package se.tortevio.jpa.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Data
@Table(name = "esl_access_code")
@AllArgsConstructor
@NoArgsConstructor
public class EslAccessCode implements Serializable {

    @Id
    @Column(name = "BARCODE")
    private String barcode;

    @Column(name = "ACCESS_CODE")
    private Integer accessCode;

    /**
     * Ignored by Jackson, so JSON forms carry only the barcode and the access code.
     */
    @Column(name = "RELEASED")
    @JsonIgnore
    private boolean released;
}

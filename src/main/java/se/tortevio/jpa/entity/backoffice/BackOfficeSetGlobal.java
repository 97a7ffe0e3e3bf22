/*
 * Property command stored under discriminator SET_GLOBAL that carries only a list of property
 * updates, with no item or label columns of its own.
 */
package se.tortevio.jpa.entity.backoffice;

import java.util.List;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Transient;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import se.tortevio.esl.backoffice.BackOfficeCommandPropertyUpdates;

@Entity
@DiscriminatorValue("SET_GLOBAL")
@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
@EqualsAndHashCode(callSuper = true)
public class BackOfficeSetGlobal extends BackOfficePropertyCommandEntry implements BackOfficeCommandPropertyUpdates {

  // Property mapping
  @Transient
  private List<BackOfficePropertyUpdate> propertyUpdates;

}

/*
 * Serializable base for a single property change holding a string value; each subclass decides
 * through isOfType which item property it applies to.
 */
package se.tortevio.jpa.entity.backoffice;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import se.tortevio.basesupport.pojo.prc.ItemPropertyId;

@FieldDefaults(level = AccessLevel.PROTECTED)
@Data
@NoArgsConstructor
@AllArgsConstructor
public abstract class BackOfficePropertyUpdate implements Serializable {

  public abstract boolean isOfType(ItemPropertyId itemPropertyId);

  protected String value;

}

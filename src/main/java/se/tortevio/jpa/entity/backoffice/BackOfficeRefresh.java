/*
 * Command entry with no columns of its own; it is told apart from other entries only by the
 * discriminator value REFRESH.
 */
package se.tortevio.jpa.entity.backoffice;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.experimental.FieldDefaults;

@Entity
@DiscriminatorValue("REFRESH")
@FieldDefaults(level = AccessLevel.PRIVATE)
@EqualsAndHashCode(callSuper = true)
public class BackOfficeRefresh extends BackOfficeCommandEntry {


}

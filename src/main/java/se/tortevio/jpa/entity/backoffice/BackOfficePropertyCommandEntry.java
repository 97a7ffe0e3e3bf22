/*
 * Keeps a command entry's property updates in one text column by converting the list to JSON
 * before each insert or update and back to objects after each load. Subclasses own the actual list
 * and expose it through the abstract getter and setter, which the JPA callbacks call. The
 * objectMapper used here is inherited from BackOfficeCommandEntry.
 */
package se.tortevio.jpa.entity.backoffice;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;

@Entity
@DiscriminatorValue("PROPERTY_COMMAND")
@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
@ToString
public abstract class BackOfficePropertyCommandEntry extends BackOfficeCommandEntry {

  private static final Logger log =
      LogManager.getLogger(BackOfficePropertyCommandEntry.class);

  //Column mapping
  @Column(name = "COMMAND_PROPERTIES")
  @Lob
  private String commandProperties;

  //Methods to implement
  public abstract List<BackOfficePropertyUpdate> getPropertyUpdates();
  public abstract void setPropertyUpdates(List<BackOfficePropertyUpdate> propertyUpdates);

  @PrePersist
  @PreUpdate
  public void preparePersist() {
    try {
      // Runs on both insert and update, so the column is rewritten from the current list every
      // time the entity is flushed.
      commandProperties = objectMapper.writeValueAsString(getPropertyUpdates());
    } catch (IOException e) {
      // JPA callbacks cannot throw checked exceptions, so the IOException is wrapped and the write
      // fails instead of storing stale JSON.
      throw new PricerRuntimeException("Error when serializing properties.", e);
    }
  }

  @PostLoad
  private void postLoad() {
    try {
      // The TypeReference keeps the generic element type; the mapper must be able to resolve the
      // abstract BackOfficePropertyUpdate to a concrete subclass for each element.
      setPropertyUpdates(objectMapper.readValue(commandProperties, new TypeReference<List<BackOfficePropertyUpdate>>(){}));
    } catch (IOException e) {
      throw new PricerRuntimeException("Error when deserializing properties.", e);
    }

  }

}

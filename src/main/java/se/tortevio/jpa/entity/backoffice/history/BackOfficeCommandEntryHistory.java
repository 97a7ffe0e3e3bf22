/*
 * Builds a history row from a processed command entry: the constructor copies its id and result
 * code, records its concrete class name, and copies item id or barcode when the entry type
 * provides them. Each row belongs to one BackOfficeCommandHistory and owns a list of ESL history
 * rows that are saved, deleted and loaded together with it.
 */
package se.tortevio.jpa.entity.backoffice.history;

import java.io.Serializable;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.BackOfficeEslCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemCommand;

@Entity
@Table(name = "backoffice_command_entry_history")
@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@ToString(exclude = "backOfficeCommandHistory")
@EqualsAndHashCode(exclude = {"backOfficeCommandHistory", "esls"})
@NoArgsConstructor
@AllArgsConstructor
public class BackOfficeCommandEntryHistory implements Serializable {

  // Not generated; the constructor reuses the source entry's id, so a history row shares its key
  // with the entry it records.
  @Id
  @Column(name = "ID")
  private Long id;

  // Holds the simple class name, for example "BackOfficeUnlink", not the discriminator value
  // "UNLINK".
  @Column(name = "TYPE")
  private String type;

  // Stored as the enum constant's name, so renaming a constant breaks existing rows.
  @Column(name = "RESULT_CODE")
  @Enumerated(EnumType.STRING)
  private ResultCode resultCode;

  // Column mapping
  @Column(name = "BARCODE")
  private String barcode;
  @Column(name = "ITEM_ID")
  private String itemId;

  // The constructor sets neither labelsAffected nor priceChange, so they stay 0 and false unless
  // set afterwards.
  @Column(name = "LABELS_AFFECTED")
  private int labelsAffected;
  @Column(name = "PRICE_CHANGE")
  private boolean priceChange;

  // Cascade ALL makes saving or deleting this row do the same to its ESL rows; the join column is
  // on the ESL history table.
  @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
  @JoinColumn(name = "BACKOFFICE_COMMAND_ENTRY_ID")
  private List<BackOfficeCommandEslHistory> esls;

  // Left out of equals, hashCode and toString by the class annotations, so those methods never
  // walk into the parent record.
  @ManyToOne
  @JoinColumn(name = "BACKOFFICE_COMMAND_ID")
  private BackOfficeCommandHistory backOfficeCommandHistory;

  public BackOfficeCommandEntryHistory(BackOfficeCommandEntry backOfficeCommandEntry, BackOfficeCommandHistory backOfficeCommandHistory) {
    this.id = backOfficeCommandEntry.getId();
    this.resultCode = backOfficeCommandEntry.getResultCode();

    this.backOfficeCommandHistory = backOfficeCommandHistory;

    this.type = backOfficeCommandEntry.getClass().getSimpleName();

    // Entries implementing neither interface leave itemId and barcode null.
    if (backOfficeCommandEntry instanceof BackOfficeItemCommand) {
      this.itemId = ((BackOfficeItemCommand) backOfficeCommandEntry).getItemId();
    }
    if (backOfficeCommandEntry instanceof BackOfficeEslCommand) {
      this.barcode = ((BackOfficeEslCommand)backOfficeCommandEntry).getBarcode();
    }
  }
}

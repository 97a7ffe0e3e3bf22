/*
 * Maps back-office command entries stored under the ITEM_UPDATE discriminator. Each entry holds an
 * item id, three SIC columns, and a further set of SICs kept in a side table keyed by the entry
 * id.
 */
package se.tortevio.jpa.entity.backoffice;

import java.util.List;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Transient;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@Entity
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper=true)
@DiscriminatorValue("ITEM_UPDATE")
@NamedQueries(@NamedQuery(name = "BackOfficeQueries.findBySic", query = "SELECT e.itemId FROM BackOfficeItemUpdate e WHERE e.backOfficeCommand.id=:id AND (e.sic1=:sic OR e.sic2=:sic OR e.sic3=:sic OR :sic MEMBER OF e.sics)"))
public class BackOfficeItemUpdate extends BackOfficePropertyCommandEntry implements BackOfficeItemCommand {

	@Column(name="ITEM_ID")
	private String itemId;
	@Column(name="SIC1")
	private String sic1;
	@Column(name="SIC2")
	private String sic2;
	@Column(name="SIC3")
	private String sic3;
	@ElementCollection
	@CollectionTable(name = "backoffice_command_entry_sic", joinColumns = @JoinColumn(name = "BACKOFFICE_COMMAND_ENTRY_ID"))
	@Column(name = "SIC") 
	private Set<String> sics;
	/**
	 * Not persisted, so property updates exist only on the in-memory object and are absent after a
	 * reload.
	 */
	@Transient
	private List<BackOfficePropertyUpdate> propertyUpdates;

	/**
	 * Leaves all SIC fields and the sics set null.
	 */
	public BackOfficeItemUpdate(String itemId, List<BackOfficePropertyUpdate> propertyUpdates) {
		this.itemId = itemId;
		this.propertyUpdates = propertyUpdates;
	}
	
}

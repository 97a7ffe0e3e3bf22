/*
 * Maps a department row in LINK_DEPARTMENT and converts it to and from the LinkDepartment model.
 * fromModel copies id, alias, trxGroup and the backoffice flag into a new entity, and
 * convertToModel builds a model from the same four fields. A round trip therefore keeps exactly
 * those values and nothing else.
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.infrastructure.LinkDepartment;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "LINK_DEPARTMENT")
public class LinkDepartmentEntity implements Serializable {
	private static final Logger log = LogManager.getLogger(LinkDepartmentEntity.class);

	/**
	 * The id is a string chosen by the caller; no generator assigns it.
	 */
	@Id
	@Column(name = "ID")
	private String id;

	@Column(name = "ALIAS")
	private String alias;

	@Column(name = "TRX_GROUP")
	private String trxGroup;
	
	@Column(name = "IS_BACKOFFICE")
	private boolean backoffice;

	/**
	 * Neither persisted nor copied by either conversion, so it stays null after fromModel or a
	 * load unless set separately.
	 */
	@Transient
	private Set<TransceiverAddress> trxAddressesForTransmission;

	public LinkDepartment convertToModel() {
		return new LinkDepartment(id, alias, trxGroup, backoffice);
	}
	
	public static LinkDepartmentEntity fromModel(LinkDepartment department) {
		
		LinkDepartmentEntity entity = new LinkDepartmentEntity();
		entity.setId(department.getId());
		entity.setAlias(department.getAlias());
		entity.setBackoffice(department.isBackoffice());
		entity.setTrxGroup(department.getTrxGroup());
		
		return entity;
	}


}

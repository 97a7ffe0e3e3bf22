/*
 * Maps an article number to a transceiver type name and family name. Transceiver reads the type
 * for display, the article for threshold eligibility and the family for getTransceverType. Its
 * named query lists every row.
 */
package se.tortevio.jpa.entity.infra;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Entity
@Table(name = "transceivertype")
@NamedQueries({
	// No filter, so every stored type row is returned.
	@NamedQuery( name = TransceiverType.QUERY_FIND_ALL_TYPES,query = "SELECT b FROM TransceiverType b"),
})
@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"article","type","familyName"})))
@NoArgsConstructor
public class TransceiverType implements Serializable {
	private static final Logger log = LogManager.getLogger(TransceiverType.class);
	private static final long serialVersionUID = 1L;
		
	public static final String QUERY_FIND_ALL_TYPES = "TransceiverTypeQueries.FindAll";
	
	// The article is the primary key, so each article maps to exactly one type and family.
	@Id
	@Column(name = "ARTICLE")
	private String article;
	
	@Column(name = "TRXTYPE")
	private String type;
	
	@Column(name = "TRXFAMILY")
	private String familyName;
}

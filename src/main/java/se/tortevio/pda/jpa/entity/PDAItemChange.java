/*
 * JPA entity for table pda_item_change with one row per property, keyed by the PROPERTY column.
 * Each row holds boolean flags for visible, editable and visible in search, a limited-values
 * string with a flag saying whether to use it, and a SORT value. Its FIND_PDA_ITEM_CHANGE named
 * query selects all rows and is the one PDAItemChangeDAO.getAll names. Fields are set only by the
 * constructors or by JPA and are read through getters.
 */
package se.tortevio.pda.jpa.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Entity
@Table(name = "pda_item_change")
@NamedQuery(
		name = PDAConfigurationQueries.FIND_PDA_ITEM_CHANGE, 
		query = "SELECT p FROM PDAItemChange p"
)
public class PDAItemChange {
	@SuppressWarnings("unused")
	private static final Logger log = LogManager
			.getLogger(PDAItemChange.class);

	@Id
	@Column(name = "PROPERTY")
	private String property;

	@Column(name = "VISIBLE")
	private boolean visible;
	
	@Column(name = "EDITABLE")
	private boolean editable;
	
	@Column(name = "USE_LIMITED_VALUES")
	private boolean useLimitedValues;
	
	@Column(name = "LIMITED_VALUES")
	private String limitedValues;
	
	/**
	 * The field named order maps to column SORT. Because it is an Integer, it is null when the
	 * column is null.
	 */
	@Column(name = "SORT")
	private Integer order;
	
	@Column(name = "VISIBLE_IN_SEARCH")
	private boolean visibleInSearch;
	
	
	public PDAItemChange(){}
	
	public PDAItemChange(String property, boolean visible, boolean editable,
			boolean useLimitedValues, String limitedValues, Integer order, boolean visibleInSearch) {
		super();
		this.property = property;
		this.visible = visible;
		this.editable = editable;
		this.useLimitedValues = useLimitedValues;
		this.limitedValues = limitedValues;
		this.order = order;
		this.visibleInSearch = visibleInSearch;
	}

	public String getProperty() {
		return property;
	}
	
	public boolean isVisible() {
		return visible;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isUseLimitedValues() {
		return useLimitedValues;
	}

	public String getLimitedValues() {
		return limitedValues;
	}

	public Integer getOrder() {
		return order;
	}

	public boolean isVisibleInSearch() {
		return visibleInSearch;
	}
	
}

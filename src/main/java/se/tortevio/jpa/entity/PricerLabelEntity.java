/*
 * Maps one row of the pricerlabel table, keyed by its barcode, and keeps a per-label history of
 * property values alongside a derived map of the current ones. Property history is loaded eagerly;
 * after loading, or when the history set is replaced, the current map is rebuilt from entries
 * flagged current. New readings go through updateCurrentEslProperties, which needs that map to be
 * built first and which prunes older history per property. Changing the label state also records
 * the previous state in memory.
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.PostLoad;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.globalenum.ESLBatteryState;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.commons.util.ConversionUtil;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.jpa.converter.BooleanConverter;
import se.tortevio.jpa.converter.ESLBatteryStateConverter;
import se.tortevio.jpa.converter.ESLStateConverter;

@Entity
@Table(name = "pricerlabel")
@Getter
@Setter(AccessLevel.PUBLIC)
@Accessors(chain = true)
@EqualsAndHashCode
@ToString
public class PricerLabelEntity implements Serializable {
	private static final Logger log = LogManager.getLogger(PricerLabelEntity.class);
	@Column(name = "PLID")
	private Long plid;

	@Column(name = "PLSTATE")
	@Convert(converter = ESLStateConverter.class)
	private ESLState plState;

	/**
	 * Holds the state before the latest setPlState call; it is not persisted, so it is null after
	 * loading until the state is first changed.
	 */
	@Setter(AccessLevel.PRIVATE)
	private transient ESLState lastPlState;

	@Column(name = "PLTYPEIDREF")
	private int plType;

	@Column(name = "PLLASTOVLDATA")
	private String lastOverlayData;

	/**
	 * The barcode string is the primary key; its accessors are private, so callers reach it
	 * through getBarcode and the two setBarcode overloads.
	 */
	@Column(name = "PLBARCODE")
	@Id
	@Getter(AccessLevel.PRIVATE)
	@Setter(AccessLevel.PRIVATE)
	private String rawBarcode;

	@Column(name = "PLBATTERYSTATUS")
	@Convert(converter = ESLBatteryStateConverter.class)
	private ESLBatteryState batteryState;

	@Column(name = "PLLOWBATTERYDATE")
	private Date lowBatteryDate;

	@Column(name = "PRELOADED")
	@Convert(converter = BooleanConverter.class)
	private Boolean preloaded;

	@Column(name = "LASTTRXRESPONSELIST")
	private String lastTrxList;

	@Column(name="HOME_TRX_LIST")
	private String homeTrxList;

	@Column(name = "FULL_SWEEP_REQUIRED")
	private boolean fullSweepRequired;

	@Column(name = "ACCESS_CODE")
	private Integer accessCode;

	@Column(name = "ACCESS_CODE_RELEASED")
	private boolean accessCodeReleased;

	/**
	 * Joined on the same PLBARCODE column that serves as the primary key.
	 */
	@OneToOne
	@JoinColumn(name = "PLBARCODE")
	private EslAccessCode serverAccessCode;

	@Column(name = "KEYCODESTATUS")
	private byte keycodeStatus;

	/**
	 * With orphanRemoval, entries removed from this set (as the pruning in
	 * updateCurrentEslProperties does) are deleted from the database when the entity is saved.
	 */
	@OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, mappedBy = "barcode", orphanRemoval = true)
	private Set<PricerLabelProperty> historyEslProperties;

	/**
	 * Derived from the entries in historyEslProperties flagged current; it is rebuilt by
	 * updateCurrentEslPropertiesFromHistory and written only by the methods of this class.
	 */
	@Transient
	@Setter(AccessLevel.NONE)
	private Map<String, String> currentEslProperties;

	public void updateCurrentEslProperties(Map<String, String> readOfEslProperties,
			ItemPropertyServiceInternal itemPropertyHandler) {
		readOfEslProperties.forEach((key, value) -> {
			ItemProperty property = itemPropertyHandler.getProperty(key);
			// Position values are converted first; a null result skips the whole update for that
			// key and only logs a warning.
			if (property.isPosition()) {
				value = ConversionUtil.convertPosition(value);
			}
			if (value == null) {
				log.warn("L44766 : Failed to convert value '" + readOfEslProperties.get(key) + "' to geo position");
			} else {
				// Clears the current flag on earlier entries for this key, so the new entry is the
				// only current one.
				historyEslProperties.stream().filter(historyProperty -> historyProperty.getName().equals(key))
						.forEach(historyProperty -> historyProperty.setCurrent(false));

				historyEslProperties.add(new PricerLabelProperty(null, rawBarcode, key, value, new Date(),
						Boolean.valueOf(true)));
				currentEslProperties.put(key, value);

				List<PricerLabelProperty> sortedHistoryWithoutLatest = historyEslProperties.stream()
						.sorted(Comparator.comparing(historyProperty -> historyProperty.getDateModified()))
						.filter(historyProperty -> historyProperty.getName().equals(key)
								&& !historyProperty.getCurrent())
						.collect(Collectors.toList());

				// Remove old history records of that property
				int numberOfPropertiesInHistory = sortedHistoryWithoutLatest.size();
				// Keeps at most historyLength non-current entries per property, dropping the
				// oldest; with 5 old entries and a history length of 3, the first 2 in date order
				// are removed, and with 2 old entries none are.
				int maxNewHistorySize = Math.max(0, numberOfPropertiesInHistory - property.getId().getHistoryLength());
				historyEslProperties.removeAll(sortedHistoryWithoutLatest.subList(0, maxNewHistorySize));
			}
		});
	}

	@PostLoad
	public void updateCurrentEslPropertiesFromHistory() {
		// Runs after JPA loads the entity, and when setEslPropertyHistory replaces the set.
		Collection<PricerLabelProperty> propertiesSelectedForDisplay = historyEslProperties.stream()
				.filter(PricerLabelProperty::getCurrent)
				.collect(Collectors.toMap(PricerLabelProperty::getName, x -> x,
						// In case of duplicates, return the latest modified value
						(p1, p2) -> {
							// Equal timestamps keep p2.
							return p1.getDateModified().getTime() > p2.getDateModified().getTime() ? p1 : p2;
						}))
				.values();
		currentEslProperties = propertiesSelectedForDisplay.stream().collect(
				Collectors.toMap(PricerLabelProperty::getName, PricerLabelProperty::getValue));
	}

	public void setEslPropertyHistory(Set<PricerLabelProperty> propertyHistory) {
		this.historyEslProperties = propertyHistory;
		updateCurrentEslPropertiesFromHistory();
	}

	/**
	 * Invalid stored barcodes surface as an unchecked IllegalArgumentException rather than the
	 * checked InvalidBarcodeException.
	 */
	public ValidESLBarcode getBarcode() {
		try {
			return new ValidESLBarcode(rawBarcode);
		} catch (InvalidBarcodeException e) {
			log.warn("L67295 : Internal error, invalid barcode read from database: " + rawBarcode + " message: "
					+ e.getMessage());
			throw new IllegalArgumentException(
					"Internal error, invalid barcode read from database: " + rawBarcode + " message: " + e.getMessage());
		}
	}

	public PricerLabelEntity setBarcode(String barcode) {
		this.rawBarcode = barcode;
		return this;
	}

	public PricerLabelEntity setBarcode(ValidESLBarcode barcode) {
		this.rawBarcode = barcode.getBarcode();
		return this;
	}

    /**
     * A missing code is sent as 0; larger values are narrowed to 16 bits, so 70000 becomes 4464.
     */
    public short getAccessCodeForTransmission() {
        if (this.accessCode != null) {
            return this.accessCode.shortValue();
        } else {
            return 0;
        }
    }

	/**
	 * Overrides the generated setter so the previous state is kept in lastPlState.
	 */
	public PricerLabelEntity setPlState(ESLState plState) {
		this.lastPlState = this.plState;
		this.plState = plState;
		return this;
	}
}

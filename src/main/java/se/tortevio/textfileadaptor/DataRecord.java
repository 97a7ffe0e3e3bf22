/*
 * Holds the outcome of parsing one record: item property values keyed by id, an optional list of
 * SICs and a status flag that stays OK until a parser clears it.
 */
package se.tortevio.textfileadaptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.tortevio.basesupport.pojo.prc.ItemPropertyId;

public class DataRecord {
	
	private Map<ItemPropertyId, String> itemPropertyValueMap = new HashMap<>();
	private List<String> sics;
        private boolean statusOK = true;

	/**
	 * The SIC list stays null until this runs, so addSic requires it first and getSics returns
	 * null for records without SICs.
	 */
	void createSicList() {
		if (sics == null) {
			sics = new ArrayList<>();
		}
	}

	void addSic(String sic) {
		sics.add(sic);
	}

	void addItemPropertyValue(ItemPropertyId key, String value) {
		itemPropertyValueMap.put(key, value);
	}

	public Map<ItemPropertyId, String> getItemPropertyValueMap() {
		return itemPropertyValueMap;
	}

	public List<String> getSics() {
		return sics;
	}

        public boolean isStatusOK() {
                return statusOK;
        }

        public void setStatusOK(boolean statusOK) {
                this.statusOK = statusOK;
        }

}

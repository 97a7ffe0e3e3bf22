/*
 * Collapses repeated updates for the same item within a back-office command into one entry, in its
 * own new transaction. merge loads the command's item updates for the given ids and first marks as
 * sequential each item group containing a timed update, or a SIC update when SIC appending is on;
 * sequential entries are left untouched. It then gathers runs of the rest by item id and hands
 * each run to mergeCommandEntries, which moves all property values into the run's last entry and
 * closes the others as successful. Grouping compares only neighbours, so updates for one item are
 * expected to arrive next to each other.
 */
package se.tortevio.esl.backoffice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficeNamedPropertyUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficeNumberedPropertyUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;
import se.tortevio.jpa.repositories.BackOfficeCommandEntryRepository;

@Service("BackofficeCommandEntryMerger")
public class BackofficeCommandEntryMergerImpl implements BackofficeCommandEntryMerger {

	@Autowired
	private BackOfficeCommandEntryRepository backOfficeCommandEntryRepository;
	@Autowired
	private SystemParameterInternal systemParameter;
	@Autowired
	private BackOfficeCommandEntryUtil commandEntryUtil;

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void merge(final BackOfficeCommand command, final List<String> itemIds) {
        List<BackOfficeItemUpdate> updates = backOfficeCommandEntryRepository.getByBackOfficeCommandAndItemId(command, itemIds);
        if (updates.isEmpty()) {
			return;
        }

        boolean appendSic = systemParameter.getBoolean(SystemParameters.SIC_APPEND);

		//Handles first sequential updates
		List<BackOfficeItemUpdate> itemUpdates = new ArrayList<>();
		// A timed or SIC update marks everything before it in its group, and once the group's
		// first entry is sequential every later one is marked too. For u1, u2 (timed), u3 of one
		// item: at u2, u1 and u2 are marked; at u3, u1 is sequential, so u3 is marked and none is
		// merged.
		for (BackOfficeItemUpdate update : updates) {
			if (!itemUpdates.isEmpty() && !update.getItemId().equals(itemUpdates.get(0).getItemId())) {
				itemUpdates = new ArrayList<>();
			}
			itemUpdates.add(update);

            if (itemUpdates.get(0).isSequential()) {
                update.setSequential(true);
            }

            if (commandEntryUtil.isTimedUpdate(update) || (appendSic && commandEntryUtil.isSicUpdate(update))) {
                itemUpdates.forEach(item -> item.setSequential(true));
            }
		}


		itemUpdates = new ArrayList<>();
        BackOfficeItemUpdate prevCommandEntry = null;
		// prevCommandEntry tracks only non-sequential entries, so a run is flushed when the next
		// mergeable entry has another item id.
		for (BackOfficeItemUpdate currentCommandEntry : updates) {
			if (currentCommandEntry.isSequential()) {
				continue;
			}

            if (prevCommandEntry != null && !prevCommandEntry.getItemId().equals(currentCommandEntry.getItemId())) {
                mergeCommandEntries(itemUpdates);
                itemUpdates = new ArrayList<>();
            }

			itemUpdates.add(currentCommandEntry);
            prevCommandEntry = currentCommandEntry;
        }
		// Flushes the last run; if every entry was sequential the list is empty and nothing
		// changes because the maps stay empty.
		mergeCommandEntries(itemUpdates);
	}


	/**
	 * Maps keyed by property number or name keep the last value seen. For u1 {1=a, colour=x} and
	 * u2 {1=b}, u2 ends with 1=b and colour=x, while u1 is emptied and marked processed with
	 * SUCCESS. Properties are re-added in HashMap order.
	 */
	private void mergeCommandEntries(final List<BackOfficeItemUpdate> sameItemUpdates) {
		final Map<Integer, String> mergedNumberedUpdates = new HashMap<>();
		final Map<String, String> mergedNamedUpdates = new HashMap<>();

		//Collect all properties, later values overriding earlier ones
		for (BackOfficeItemUpdate itemUpdate : sameItemUpdates) {
			for (BackOfficePropertyUpdate propertyUpdate : itemUpdate.getPropertyUpdates()) {
				if (propertyUpdate instanceof BackOfficeNumberedPropertyUpdate) {
				    mergedNumberedUpdates.put(((BackOfficeNumberedPropertyUpdate) propertyUpdate).getNumber(), propertyUpdate.getValue());
                } else if (propertyUpdate instanceof BackOfficeNamedPropertyUpdate) {
					mergedNamedUpdates.put(((BackOfficeNamedPropertyUpdate) propertyUpdate).getName(), propertyUpdate.getValue());
                }
			}
		}

		//Clear all item updates to be merged and remember the last one
        BackOfficeItemUpdate lastCommandEntry = null;
		for (BackOfficeItemUpdate sameItemUpdate : sameItemUpdates) {
			// The last entry is cleared too, since its values are already in the maps; property
			// updates of any other subtype are not collected and are removed here.
			sameItemUpdate.getPropertyUpdates().clear();
			lastCommandEntry = sameItemUpdate;
		}

		//Add data to last item update
		for (Map.Entry<Integer, String> mergedNumberedUpdateEntry : mergedNumberedUpdates.entrySet()) {
			lastCommandEntry.getPropertyUpdates().add(new BackOfficeNumberedPropertyUpdate(mergedNumberedUpdateEntry.getKey(), mergedNumberedUpdateEntry.getValue()));
		}
		for (Map.Entry<String, String> mergedNamedUpdateEntry : mergedNamedUpdates.entrySet()) {
			lastCommandEntry.getPropertyUpdates().add(new BackOfficeNamedPropertyUpdate(mergedNamedUpdateEntry.getKey(), mergedNamedUpdateEntry.getValue()));
		}

		//Mark all but last as done
		for (BackOfficeItemUpdate sameItemUpdate : sameItemUpdates) {
			if (sameItemUpdate != lastCommandEntry) {
				sameItemUpdate.setProcessed(true);
				sameItemUpdate.setResultCode(ResultCode.SUCCESS);
			}
			sameItemUpdate.preparePersist();
		}
	}

}

/*
 * Builds task-to-light lists of items for merchandising checks, either from stored shelf talker
 * changes or from a random sample of searched items. createMerchandisingList creates one task and
 * one list, fills the item collection according to the generation type and the equal, unequal and
 * link filters in the request, then saves the list through the task-to-light service. When built
 * from changes, the changes that produced items are deleted in the same transaction, so each
 * change feeds at most one list. Changes that are skipped or lie beyond the size limit stay for
 * later lists.
 */
package se.tortevio.merchandising;

import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.Remote.RemoteItem;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.exception.ItemNotExistException;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.jpa.entity.backoffice.merchandising.MerchandisingNewListInformation;
import se.tortevio.jpa.entity.backoffice.merchandising.MerchandisingShelfTalkerChange;
import se.tortevio.jpa.entity.backoffice.merchandising.NoItemsHasChangedException;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightList;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListItem;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListItemStatus;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListStatus;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListTask;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightSource;
import se.tortevio.jpa.repositories.MerchandisingShelfTalkerChangeRepository;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.search.SearchServiceInternal;
import se.tortevio.serverapi.search.ItemSearchResult;
import se.tortevio.serverapi.search.SearchType;
import se.tortevio.tasktolight.TaskToLightServiceInternal;

@Service("MerchandisingListService")
public class MerchandisingListServiceImpl implements MerchandisingListServiceInternal {

	private static final Logger log = LogManager.getLogger(MerchandisingListServiceImpl.class);
	private final MerchandisingShelfTalkerChangeRepository merchandisingShelfTalkerChangeRepository;

	private final SystemParameterInternal systemParameter;
	private final DateTimeService dateTimeService;
	private final ItemServiceInternal itemService;
	private final SearchServiceInternal searchService;
	private final PricerLabelServiceInternal labelService;
	private final TaskToLightServiceInternal taskToLightService;

	@Autowired
	public MerchandisingListServiceImpl(MerchandisingShelfTalkerChangeRepository merchandisingShelfTalkerChangeRepository,
										SystemParameterInternal systemParameter, DateTimeService dateTimeService,
										ItemServiceInternal itemService, SearchServiceInternal searchService,
										PricerLabelServiceInternal labelService,
										TaskToLightServiceInternal taskToLightService) {
		this.merchandisingShelfTalkerChangeRepository = merchandisingShelfTalkerChangeRepository;
		this.systemParameter = systemParameter;
		this.dateTimeService = dateTimeService;
		this.itemService = itemService;
		this.searchService = searchService;
		this.labelService = labelService;
		this.taskToLightService = taskToLightService;
	}

	/**
	 * Returns null when no item passed the filters, otherwise the list as returned by the save.
	 */
	@Override
	@Transactional
	public TaskToLightList createMerchandisingList(MerchandisingNewListInformation listInfo) throws NoItemsHasChangedException {
		// Prepare the items to be included in the list
		List<TaskToLightListItem> items = new ArrayList<>();

		// Create the task
		TaskToLightListTask task = new TaskToLightListTask(null, new ItemPropertyName(systemParameter.getString(SystemParameters.MERCHANDISING_PROPERTY)), ItemPropertyId.ItemPropertySourceType.ITEM, new ArrayList<>(Arrays.asList("OK", "WRONG")), null);

		// Create the list
		String path = new File(systemParameter.getString(SystemParameters.DEFAULT_RESULT_FILE_PATH)).getParent();
		TaskToLightList list = new TaskToLightList(null, listInfo.getListName(), TaskToLightSource.MERCHANDISING, dateTimeService.getCurrentDate(), dateTimeService.getCurrentDate(), TaskToLightListStatus.NEW, path + File.separator + "merchandising.out", items, new ArrayList<>(Collections.singletonList(task)));
		// Links the task back to its list so both sides of the relation are set before the list is
		// saved.
		task.setTaskToLightList(list);

		switch (listInfo.getGenerationType()) {
			case CHANGES_DETECTED:
				// Iterate all the merch changes
				List<MerchandisingShelfTalkerChange> changes = getMerchandisingShelfTalkerChanges();
				// With nothing to build from, the exception is thrown before any row is touched.
				// This differs from the null returned when changes exist but none pass the
				// filters.
				if (changes == null || changes.size() == 0) {
					throw new NoItemsHasChangedException("Will not create list since no changed items exist");
				}

				// Only changes that became list items are collected, so the deletion below leaves
				// skipped changes in place.
				List<MerchandisingShelfTalkerChange> processedChanges = new ArrayList<>();
				for (MerchandisingShelfTalkerChange change : changes) {
					// The cap is checked before each change, so at most maxNumItems items are
					// added. A cap of 0 or less adds no item and deletes no change.
					if (items.size() >= listInfo.getMaxNumItems()) {
						break;
					}

					Item item;
					try {
						// A change whose item no longer exists is skipped and, since it is not
						// recorded as processed, stays in the table.
						item = itemService.getItem(new ItemId(change.getItemId()));
					} catch (ItemNotExistException e) {
						// Continue with next change
						continue;
					}

					// Skip based on equals filter
					if (listInfo.getEqualFilterProperty() != null && !listInfo.getEqualFilterProperty().isEmpty()) {
						String itemPropVal = item.getItemPropertyString(new ItemPropertyName(listInfo.getEqualFilterProperty()));
						// An item without the property gives null here, which does not equal the
						// filter value, so the item is skipped.
						if (!listInfo.getEqualFilterValue().equals(itemPropVal)) {
							continue;
						}
					}

					// Skip based on unequals filter
					if (listInfo.getUnequalFilterProperty() != null && !listInfo.getUnequalFilterProperty().isEmpty()) {
						String itemPropVal = item.getItemPropertyString(new ItemPropertyName(listInfo.getUnequalFilterProperty()));
						// Only an exact, case-sensitive match excludes the item; an item that
						// lacks the property is kept.
						if (listInfo.getUnequalFilterValue().equals(itemPropVal)) {
							continue;
						}
					}

					// Skip based on position/linking filter
					if (listInfo.getLinkFilter() == MerchandisingNewListInformation.LinkFilter.LINKED) {
						Collection<MultiLink> links = labelService.getMultiLinks(item.getItemId());
						if (links == null || links.isEmpty()) {
							continue;
						}
					} else if(listInfo.getLinkFilter() == MerchandisingNewListInformation.LinkFilter.LINKED_WITH_GEO_POSITION) {
						// The item passes when the PL info of any linked label holds a non-empty
						// value in any of the four geo location properties. For example, an item
						// with two labels where only the second has GEO_LOCATION_IR set is kept.
						Collection<MultiLink> links = labelService.getMultiLinks(item.getItemId());
						boolean foundGeoLoc = false;
						for (MultiLink ml : links) {
							Map<String, String> plInfo = itemService.getPLInfo(ml.getBarcode().getBarcode());
							String geoLoc = plInfo.get(SystemDefinedItemProperty.GEO_LOCATION.getName());
							String geoLocManual = plInfo.get(SystemDefinedItemProperty.GEO_LOCATION_MANUAL.getName());
							String geoLocBLE = plInfo.get(SystemDefinedItemProperty.GEO_LOCATION_BLE.getName());
							String geoLocIR = plInfo.get(SystemDefinedItemProperty.GEO_LOCATION_IR.getName());
							if (!Strings.isNullOrEmpty(geoLoc) || !Strings.isNullOrEmpty(geoLocManual) || !Strings.isNullOrEmpty(geoLocBLE) || !Strings.isNullOrEmpty(geoLocIR)) {
								foundGeoLoc = true;
							}
						}
						if (!foundGeoLoc) {
							continue;
						}
					}

					// Each item added here has its change recorded on the next line, so items and
					// processedChanges always grow together.
					items.add(new TaskToLightListItem(null, change.getItemId(), TaskToLightListItemStatus.UNKNOWN, null, null, list));

					processedChanges.add(change);
				}

				// Remove all processed changes from the DB
				removeMerchandisingShelfTalkerChanges(processedChanges);
				break;

			case RANDOM_SAMPLES:
				// Need to search for items
				ItemSearchResult sr;
				// The link filter decides which search runs, so in this branch linking is settled
				// by the search and is not checked per item.
				switch (listInfo.getLinkFilter()) {
					case LINKED_AND_UNLINKED:
						// Page 1 with Integer.MAX_VALUE as the page size asks for every matching
						// item in a single result.
						sr = (ItemSearchResult) searchService.search(SearchType.ITEM_BY_ALLITEMS, null, null, null, 1, Integer.MAX_VALUE);
						break;

					case LINKED:
						sr = (ItemSearchResult) searchService.search(SearchType.ITEM_BY_LINKED, null, null, null, 1, Integer.MAX_VALUE);
						break;

					case LINKED_WITH_GEO_POSITION:
						sr = (ItemSearchResult) searchService.search(SearchType.ITEM_BY_LINKED_WITH_POSITION, null, null, null, 1, Integer.MAX_VALUE);
						break;

					default:
						sr = null;
				}

				// Shuffle and iterate
				Collections.shuffle(sr.getResult());
				// The result was shuffled in place just above. Taking items in order until the cap
				// is reached therefore yields a random subset of those passing the property
				// filters.
				for (RemoteItem item : sr.getResult()) {
					if (items.size() >= listInfo.getMaxNumItems()) {
						// Got enough items
						break;
					}

					// Skip based on equals filter
					if (listInfo.getEqualFilterProperty() != null && !listInfo.getEqualFilterProperty().isEmpty()) {
						// Search results carry properties as a plain name-to-value map, but the
						// rule is the same: a missing property fails the equal filter and passes
						// the unequal one.
						String itemPropVal = item.getItemProperties().get(listInfo.getEqualFilterProperty());
						if (!listInfo.getEqualFilterValue().equals(itemPropVal)) {
							continue;
						}
					}

					// Skip based on unequals filter
					if (listInfo.getUnequalFilterProperty() != null && !listInfo.getUnequalFilterProperty().isEmpty()) {
						String itemPropVal = item.getItemProperties().get(listInfo.getUnequalFilterProperty());
						if (listInfo.getUnequalFilterValue().equals(itemPropVal)) {
							continue;
						}
					}

					items.add(new TaskToLightListItem(null, item.getItemId(), TaskToLightListItemStatus.UNKNOWN, null, null, list));
				}
				break;
		}

		// Both branches end here when no item survived. Nothing is saved, and for change-based
		// lists no change was deleted either.
		if (items.isEmpty()) {
			return null;
		} else {
			// Create the task in the DB
			return taskToLightService.saveTaskToLightList(list);
		}
	}

	@Override
	public List<MerchandisingShelfTalkerChange> getMerchandisingShelfTalkerChanges() {
		// Reads every stored change, in the order the repository yields them, into a new list; the
		// change loop consumes them from the start of this list.
		return StreamSupport.stream(merchandisingShelfTalkerChangeRepository.findAll().spliterator(), false).collect(Collectors.toList());
	}

	/**
	 * This is called from createMerchandisingList on the same object, so it runs inside that
	 * method's transaction. If the later save fails with an unchecked exception, the deletion is
	 * rolled back with it.
	 */
	@Override
	@Transactional
	public void removeMerchandisingShelfTalkerChanges(List<MerchandisingShelfTalkerChange> processedChanges) {
		merchandisingShelfTalkerChangeRepository.delete(processedChanges);
	}
}

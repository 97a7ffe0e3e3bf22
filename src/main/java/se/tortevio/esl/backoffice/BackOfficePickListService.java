/*
 * Collects pick-list entries one at a time and, when flushed, turns the buffered batch into a
 * single saved pick list. addPickList(entry) only buffers. The no-argument addPickList() takes the
 * order number, pick-up time and output file from the first buffered entry, maps every entry to an
 * item through getMapper(), and empties the buffer before saving. Each entry's lifecycle callbacks
 * get that entry's result code during mapping, so entries are reported even when no pick list is
 * saved in the end.
 */
package se.tortevio.esl.backoffice;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.esl.backoffice.picklist.PickListServiceInternal;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.jpa.entity.backoffice.BackOfficeNamedPropertyUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;
import se.tortevio.jpa.entity.backoffice.picklist.BackOfficePickListEntry;
import se.tortevio.jpa.entity.backoffice.picklist.PickList;
import se.tortevio.jpa.entity.backoffice.picklist.PickListItem;
import se.tortevio.jpa.entity.backoffice.picklist.PickListStatus;

@Component("BackOfficePickListService")
public class BackOfficePickListService extends AbstractBackOfficeCommandService {

    @Autowired
    private PickListServiceInternal pickListService;

    @Autowired
    private DateTimeService dateTimeService;

    @Autowired
    private BackOfficePlLifeCycleCallbacksFactory lifeCycleCallbacksFactory;

    /**
     * Pick-up times must match this pattern; a value that does not parse leaves the pick list
     * without a pick-up time.
     */
    private final static DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Held per service instance, so entries added by separate calls pile up together until the
     * next flush.
     */
    List<BackOfficePickListEntry> backOfficePickListEntries = new ArrayList<>();

    public void addPickList(BackOfficePickListEntry backOfficePickListEntry) {
        backOfficePickListEntries.add(backOfficePickListEntry);
    }

    public void addPickList() {

        // With nothing buffered there is no first entry to take order data from, so no pick list
        // is made.
        if (backOfficePickListEntries.isEmpty()) return;

        BackOfficePickListEntry first = backOfficePickListEntries.iterator().next();
        String orderNumber = first.getOrderNumber();

        // Every PICK_UP_TIME value of the first entry is joined into one string. With no such
        // property, parsing fails and the pick-up time stays null. Each property update is cast to
        // a named update, so all of them are expected to be named.
        String pickUpTimeString = first.getPropertyUpdates().stream().filter(p -> "PICK_UP_TIME".equals(((BackOfficeNamedPropertyUpdate) p).getName())).map(p -> p.getValue()).collect(Collectors.joining());
        Date pickUpTime = null;
        try {
            pickUpTime = isoDateFormat.parse(pickUpTimeString);
        } catch (ParseException e) {
            pickUpTime = null;
        }

        List<PickListItem> pickListItemList = backOfficePickListEntries.stream().map( getMapper() ).collect(Collectors.toList());
        // The buffer is cleared before saving, so these entries are not carried into the next
        // flush even if saving fails.
        backOfficePickListEntries.clear();

        // The mapper returns null for an entry whose NUMBER_OF_ITEMS did not parse. That entry was
        // reported as a syntax error and is left out; with no entry left, no pick list is saved.
        pickListItemList.removeIf(Objects::isNull);
        if (pickListItemList.isEmpty()) {
            return;
        }

        // The current time is passed for both date arguments, the list starts as NEW, and the
        // output file of the first entry's command applies to every item.
        PickList pickList = new PickList(
            null,
            orderNumber,
            dateTimeService.getCurrentDate(),
            dateTimeService.getCurrentDate(),
            pickUpTime,
            PickListStatus.NEW,
            first.getBackOfficeCommand().getOutputFile(),
            pickListItemList
        );

        pickListService.savePickList(pickList);
    }

    private Function<BackOfficePickListEntry, PickListItem> getMapper() {
        return backOfficePickListEntry -> {

            // Callbacks are created per entry so that each entry's result is reported on its own.
            BackOfficePlLifeCycleCallbacks lifeCycleCallbacks = lifeCycleCallbacksFactory.create(backOfficePickListEntry);

            try {
                String itemId = backOfficePickListEntry.getItemId();
                String comment = null;
                int numberOfItems = 0;
                boolean replacementAllowed = false;

                // Unknown property names are ignored. A missing NUMBER_OF_ITEMS leaves the count
                // at 0, and a missing REPLACEMENT_ALLOWED leaves it false.
                for (BackOfficePropertyUpdate next : backOfficePickListEntry.getPropertyUpdates()) {
                    switch (((BackOfficeNamedPropertyUpdate) next).getName()) {
                        case "NUMBER_OF_ITEMS":
                            // "3" gives 3, while "3.0" or "three" throws NumberFormatException,
                            // which goes to the catch below and drops the entry.
                            numberOfItems = Integer.parseInt(next.getValue());
                            break;
                        case "COMMENT":
                            comment = next.getValue();
                            break;
                        case "REPLACEMENT_ALLOWED":
                            // Boolean.parseBoolean ignores case, so "TRUE" gives true while "yes"
                            // or "1" give false.
                            replacementAllowed = Boolean.parseBoolean(next.getValue());
                            break;
                    }
                }

                // Success is reported before the pick list is saved, so it only means that this
                // entry parsed.
                triggerAllCallbacks(lifeCycleCallbacks, ResultCode.SUCCESS);
                return new PickListItem(null, itemId, numberOfItems, replacementAllowed, comment, null, null, null);

            } catch (NumberFormatException e) {
                triggerAllCallbacks(lifeCycleCallbacks, ResultCode.ERROR_SYNTAX_ERROR);
                return null;
            }
        };
    }
}

/*
 * Spring service backing the entry operations, mostly by delegating to the entry repository inside
 * transactions. On save, item updates that carry a SIC_NUMBER property have that value split into
 * separate SIC values stored on the entry's sic1, sic2 and sic3 fields and an overflow set.
 * Duplicate SIC values in a command mark the matching entries as sequential. Duplicate items in a
 * command are handed to the merger in chunks. The util decides whether an entry is a SIC update.
 */
package se.tortevio.esl.backoffice;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemUpdate;
import se.tortevio.jpa.repositories.BackOfficeCommandEntryRepository;

@Service("BackOfficeCommandEntryService")
public class BackOfficeCommandEntryServiceImpl implements BackOfficeCommandEntryService {

    @Autowired
    private BackOfficeCommandEntryRepository backOfficeCommandEntryRepository;

    @Autowired
    private ItemPropertyServiceInternal itemPropertyService;

    @Autowired
    private BackofficeCommandEntryMerger commandEntryMerger;

    @Autowired
    private BackOfficeCommandEntryUtil commandEntryUtil;

    @Override
    @Transactional(readOnly = true)
    public Page<BackOfficeCommandEntry> getByBackOfficeCommand(BackOfficeCommand command, Pageable page) {
        return backOfficeCommandEntryRepository.getByBackOfficeCommand(command, page);
    }

    /**
     * REQUIRES_NEW runs this in its own transaction, so the processed flag is committed even if a
     * surrounding transaction rolls back.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void setProcessed(BackOfficeCommandEntry command) {
        backOfficeCommandEntryRepository.setProcessed(command);
    }

    @Override
    @Transactional
    public void save(List<BackOfficeCommandEntry> entries) {
        // SIC values are split onto the entities before they are persisted, so the stored rows
        // already carry them.
        entries.forEach(this::preprocessSic);
        backOfficeCommandEntryRepository.save(entries);
    }

    @Override
    @Transactional
    public void save(BackOfficeCommandEntry entry) {
        preprocessSic(entry);
        backOfficeCommandEntryRepository.save(entry);
    }

    @Override
    @Transactional
    public Page<Long> getBackOfficeCommandEntryIds(BackOfficeCommand command, Pageable pageable) {
        return backOfficeCommandEntryRepository.getIdsByBackOfficeCommand(command, pageable);
    }

    @Override
    @Transactional(readOnly = true)
    public BackOfficeCommandEntry find(long id) {
        return backOfficeCommandEntryRepository.findOne(id);
    }

    /**
     * Only item updates for which isSicUpdate is true are touched. That check looks up the same
     * SIC_NUMBER property id, so the findFirst().get() below always finds a value.
     */
    private void preprocessSic(BackOfficeCommandEntry entry) {
        if(entry instanceof BackOfficeItemUpdate && commandEntryUtil.isSicUpdate((BackOfficeItemUpdate) entry)) {
            BackOfficeItemUpdate itemUpdate = (BackOfficeItemUpdate) entry;

            ItemPropertyId id = itemPropertyService.getProperty(SystemDefinedItemProperty.SIC_NUMBER).getId();
            String sicValue = itemUpdate.getPropertyUpdates().stream().filter(propertyUpdate -> propertyUpdate.isOfType(id)).findFirst().get().getValue();


            // Splits on single whitespace characters, drops the empty tokens that runs of spaces
            // leave, and removes duplicates through a set. For example "111  222 111" gives the
            // tokens 111, "", 222, 111, and ends as two values, so only sic1 and sic2 are set. The
            // order in the list is the set's iteration order, not the order in the text.
            List<String> sics = new ArrayList<>(Arrays.stream(sicValue.split("\\s")).filter(((Predicate<String>) String::isEmpty).negate()).collect(Collectors.toSet()));

            if(sics.size() > 0) {
                itemUpdate.setSic1(sics.get(0));
            }

            if(sics.size() > 1) {
                itemUpdate.setSic2(sics.get(1));
            }

            if(sics.size() > 2) {
                itemUpdate.setSic3(sics.get(2));
            }

            // With more than three values, the rest from the fourth on are stored as a set in
            // sics.
            if(sics.size() > 3) {
                itemUpdate.setSics(new HashSet<>(sics.subList(3, sics.size())));
            }
        }
    }

    @Override
    @Transactional
    public void preprocessDuplicatedSics(BackOfficeCommand command) {
        // For each SIC value the repository reports as duplicated within the command, every entry
        // it returns for that value is flagged sequential. No save is called here; the change
        // relies on the loaded entities being managed by this transaction.
        backOfficeCommandEntryRepository
                .getDuplicatedSics(command)
                .forEach(sic -> backOfficeCommandEntryRepository
                        .getByBackOfficeCommandAndItemId(command, Collections.singletonList(sic))
                        .forEach(itemUpdate -> itemUpdate.setSequential(true)));
    }

    @Override
    @Transactional
    public void preprocessDuplicatedItems(BackOfficeCommand command) {
        List<String> duplicatedItems = backOfficeCommandEntryRepository.getDuplicatedItems(command);
        // With no duplicates the merger is never called.
        if(duplicatedItems.isEmpty()) {
            return;
        }

        // Chunks of at most 10000 ids, so 25000 duplicates give three merge calls of 10000, 10000
        // and 5000, all within this one transaction.
        Lists.partition(duplicatedItems, 10000)
                .forEach((list) -> commandEntryMerger.merge(command, list));
    }

    @Override
    @Transactional
    public void setProcessed(BackOfficeCommand command) {
        backOfficeCommandEntryRepository.setProcessed(command);
    }
}

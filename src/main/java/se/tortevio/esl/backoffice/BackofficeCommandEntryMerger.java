package se.tortevio.esl.backoffice;

import java.util.List;

import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;

/**
 * Service that merges all command entries that handles same item
 */
public interface BackofficeCommandEntryMerger {

    /**
     * Merges all non-sequential command entries that apply to the same item into the last one.
     * Later values of the same numbered or named property override earlier ones.
     *
     * @param command The {@link BackOfficeCommand} which needs to get merged entries
     * @param itemIds The item ids whose entries should be merged
     */
    void merge(BackOfficeCommand command, List<String> itemIds);
}

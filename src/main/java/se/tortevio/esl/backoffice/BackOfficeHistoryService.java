/*
 * Declares the operations that store and query back-office command history. It covers saving
 * command and per-entry history records and recording result codes, label counts, price changes
 * and per-label ESL states against a command id. It also summarizes a stored command into counts
 * of affected ESLs, items and records, command types, and result-code and ESL-state tallies. Paged
 * listings and a status view round it out.
 */
package se.tortevio.esl.backoffice;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;

import se.tortevio.basesupport.pojo.general.BackOfficeCommandStatus;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.labelinfo.ItemEslLinkStatus;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandEntryHistory;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandHistory;

public interface BackOfficeHistoryService {

    BackOfficeCommandHistory saveBackOfficeCommandHistory(BackOfficeCommandHistory history);

    BackOfficeCommandEntryHistory saveBackOfficeCommandEntryHistory(BackOfficeCommandEntryHistory entry);

    void setResultCode(Long backOfficeCommandId, ResultCode status);

    void setLabelsAffected(BackOfficeCommandEntryHistory entry, int labelsAffected);

    void removeExpiredHistory();

    BackOfficeCommandHistory getLatest();

    BackOfficeCommandHistory getById(long id);

    BackOfficeCommandHistory getByName(String name);

    /**
     * addEsl and updateEsl share the same signature, recording an ESL state for a barcode under a
     * command id.
     */
    void addEsl(Long commandId, ValidESLBarcode barcode, ESLState eslState);

    void updateEsl(Long commandId, ValidESLBarcode barcode, ESLState eslState);

    /**
     * Both this and getHistoryPage take an int page index. This one returns a Spring Data Page of
     * history records, and the other returns a HistoryPage.
     */
    Page<BackOfficeCommandHistory> getAllHistory(int page);

    long getEslsAffected(BackOfficeCommandHistory last);

    long getItemsAffected(BackOfficeCommandHistory last);

    long getRecords(BackOfficeCommandHistory last);

    Collection<String> getCommandTypes(BackOfficeCommandHistory last);

    Map<ResultCode, Long> getStatusCounts(BackOfficeCommandHistory last);

    List<ItemEslLinkStatus> getAffectedLabels(BackOfficeCommandHistory history);

    Map<ESLState, Long> getStateCounts(BackOfficeCommandHistory last);

    void setDone(BackOfficeCommandHistory last);

    Date getTransmissionEnd(BackOfficeCommandHistory last);

    void setPriceChange(Long commandId);

    HistoryPage getHistoryPage(int historyPageIndex);

    BackOfficeCommandStatus getBackOfficeCommandStatus(BackOfficeCommandHistory history);

    /**
     * Overload of the record-based status query that takes the history id instead of the record.
     */
    BackOfficeCommandStatus getBackOfficeCommandStatus(long historyId);

    void prepareAdd(BackOfficeCommandEntry backOfficeCommandEntry);

    void afterAdd(BackOfficeCommandEntry backOfficeCommandEntry);

    void removeUnnecessaryLock(Long backOfficeCommandHistoryId);

}

/*
 * Pairs one page of back-office command statuses with the number of history pages available.
 */
package se.tortevio.esl.backoffice;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import se.tortevio.basesupport.pojo.general.BackOfficeCommandStatus;

/**
 * Pojo for the history page
 */
@AllArgsConstructor
@Data
public class HistoryPage {

    List<BackOfficeCommandStatus> commandStatusList;
    int historyPages;

}

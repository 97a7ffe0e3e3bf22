/*
 * Writes result files for completed back-office commands and then removes those commands.
 * processResponses only signals the result thread. The thread later calls process, which fetches
 * the completed commands, picks a writer from the prefix of each result file name, removes each
 * command, and updates job statistics once per pass.
 */
package se.tortevio.esl.backoffice;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.esl.backoffice.pfi.PfiResultFileWriter;
import se.tortevio.esl.backoffice.picklist.PickListResultFileWriter;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;

@Service("BackOfficeResultService")
public class BackOfficeResultService {

    private final static Logger log = LogManager.getLogger(BackOfficeResultService.class);

    @Autowired
    private BackOfficeResultThread backOfficeResultThread;

    @Autowired
    private BackOfficeCommandService backOfficeCommandService;

    @Autowired
    private PfiResultFileWriter pfiResultFileWriter;

    @Autowired
    private BackOfficeStatisticsServiceInternal backOfficeStatisticsService;

    @Autowired
    private PickListResultFileWriter pickListResultFileWriter;

    @Autowired
    private ServerStatusServiceInternal serverStatusService;

    public void processResponses() { backOfficeResultThread.processResponses(); }

    void process() {
        List<BackOfficeCommand> completedCommands = backOfficeCommandService.getCompleted();

        if (!completedCommands.isEmpty()) {
            // Called once per pass that found completed commands, not once per command.
            serverStatusService.updateBackOfficeCommandHistory(-1L);
        }

        for (BackOfficeCommand command : completedCommands) {
            String resultPrefixedFileName = command.getResultFileName();
            if (resultPrefixedFileName != null) {
                log.debug("L52683 : Creating result file for command: " + command.getId());
                // The prefix selects the writer and is stripped before writing: "picklist:out.txt"
                // is written as "out.txt", and "pfi:" likewise loses its four characters.
                if (resultPrefixedFileName.startsWith("pfi:")) {
                    String resultFileName = resultPrefixedFileName.substring(4);
                    pfiResultFileWriter.writeResultFile(resultFileName, command);
                } else if (resultPrefixedFileName.startsWith("picklist:")) {
                    String fileName = resultPrefixedFileName.substring(9);
                    pickListResultFileWriter.writeResultFile(fileName, command);
                } else {
                    log.error("L52685 : Unknown result file type.");
                }
            }
            // Removed whether or not a file was written, so commands with no result file name or
            // an unknown prefix are discarded too.
            backOfficeCommandService.removeCommand(command);
        }

        // Statistics are refreshed only when this pass removed at least one command.
        if (!completedCommands.isEmpty())
            backOfficeStatisticsService.updateJobStatistics();
    }
}

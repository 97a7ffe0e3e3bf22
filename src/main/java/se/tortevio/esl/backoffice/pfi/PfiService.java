/*
 * Entry points for starting PFI processing threads and rescanning the message folder.
 */
package se.tortevio.esl.backoffice.pfi;

public interface PfiService {
    void startThreads();

    void findFiles();
}

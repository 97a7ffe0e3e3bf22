/*
 * Read-only view of an entry's sign, item id and result code.
 */
package se.tortevio.esl.backoffice.pfi;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;

public interface PfiResultFileCompatible {

    String getSign();

    String getItemId();

    ResultCode getResultCode();

}

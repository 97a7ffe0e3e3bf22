/*
 * Holds the outcome of transmitting one label frame: the originating PLFTRequest, flags for
 * failure, timeout and roaming, the parsed response list, an optional final task and type-specific
 * response data. The constructor links the request to this response, and request lookups such as
 * getRequest, findByClass and isRoamLink all go through that request. The flags are written
 * through setters during processing and read back either as a three-digit string or as a
 * diagnostics object.
 */
package se.tortevio.plframetransmission.response;

import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLFTResponse;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.PLGeneratorRequest;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.d1dm.RoamCommandData;
import se.tortevio.pricerlabel.request.FinalTaskPLRequest;
import se.tortevio.pricerlabel.request.PriorityChangeDecider;

/**
 * Wraps all the data, including the response, for a PLF to be transmitted.
 * 
 */
public final class PLFTResponse extends PriorityChangeDecider implements PLGeneratorRequest {

  /**
   * Logger for this class
   */
  private final static Logger logger = LogManager.getLogger(PLFTResponse.class);

  private boolean failed;
  private boolean timedOut;
  private boolean roaming;
  private final PLFTRequest plftRequest;
  private ResponseInfoList responseInfoList;
  private FinalTaskPLRequest finalTaskRequest;
  private PLFTResponseData responseData;

  public PLFTResponse(final PLFTRequest plftRequest) {
    // Defaults the roaming flag to false.
    this(false, plftRequest);
  }

  public PLFTResponse(final boolean roaming, final PLFTRequest plftRequest) {
    this.roaming = roaming;
    this.plftRequest = plftRequest;
    // Passes this response to the request's setNext, so the request is linked to it before any
    // other method of this object can be called.
    plftRequest.setNext(this);
  }
  
  @Override
  public PLRequest getRequest() {
    return plftRequest.getRequest();
  }

  public PLRequestType getRequestType() {
    return plftRequest.getRequestType();
  }

  public ValidESLBarcode getEslBarcode() {
    return plftRequest.getBarcode();
  }

  @Override
  public String toString() {
    return "PLFTResponse [failed=" + failed + ", timedOut=" + timedOut + ", roaming=" + roaming + ", plftRequest=" + plftRequest + "]";
  }

  public void setFinalTaskRequest(final FinalTaskPLRequest finalTaskRequest) {
    // Only one non-null final task can be stored: once one is set, any further call throws, while
    // a null argument leaves the field open for a later call.
    if (this.finalTaskRequest != null) {
      throw new IllegalStateException("FinalTask already set!");
    }
    this.finalTaskRequest = finalTaskRequest;
  }

  public DiagnosticsInfoPLFTResponse toDiagnostics() {
    // A missing final task or missing response data becomes an empty string; if building the
    // object or either toString throws a RuntimeException, a diagnostics object holding only the
    // full stack trace is returned instead.
    try {
      return new DiagnosticsInfoPLFTResponse(failed, timedOut, roaming, finalTaskRequest != null ? finalTaskRequest.toString() : "",
                                             responseData != null ? responseData.toString() : "");
    } catch (RuntimeException e) {
      return new DiagnosticsInfoPLFTResponse(ExceptionUtils.getFullStackTrace(e));
    }
  }

  /**
   * Looks up the command data of the given class in the request
   * @param ofClass the class to find
   * @return the command data of the given class
   */
  public <T> T findByClass(Class<T> ofClass) {
    return getRequest().getCommandData(ofClass);
  }

  public String toFlagString() {
    // Digits come in the order roaming, failed, timedOut, each 1 for true and 0 for false; a
    // roaming response that timed out but did not fail gives "101".
    return Stream.of(roaming, failed, timedOut)
                 .map(b -> b ? "1" : "0").collect(Collectors.joining());
  }

  public boolean isRoamLink() {
    // True only when the request carries RoamCommandData whose nacked command is LINK; a request
    // without roam data gives false.
    Optional<RoamCommandData> rcmd = getRequest().findCommandData(RoamCommandData.class);

    return rcmd.isPresent() && rcmd.get().getNackedCommand() == PLRequestType.LINK;
  }


  public boolean isFailed() {
    return failed;
  }


  public void setFailed(final boolean failed) {
    this.failed = failed;
  }


  public boolean isTimedOut() {
    return timedOut;
  }


  public void setTimedOut(final boolean timedOut) {
    this.timedOut = timedOut;
  }


  public boolean isRoaming() {
    return roaming;
  }


  public void setRoaming(final boolean roaming) {
    this.roaming = roaming;
  }


  public PLFTRequest getPlftRequest() {
    return plftRequest;
  }


  public ResponseInfoList getResponseInfoList() {
    return responseInfoList;
  }


  public void setResponseInfoList(ResponseInfoList responseInfoList) {
    this.responseInfoList = responseInfoList;
  }

  public FinalTaskPLRequest getFinalTaskRequest() {
    return finalTaskRequest;
  }

  public PLFTResponseData getResponseData() {
    return responseData;
  }

  public void setResponseData(final PLFTResponseData responseData) {
    this.responseData = responseData;
  }

}

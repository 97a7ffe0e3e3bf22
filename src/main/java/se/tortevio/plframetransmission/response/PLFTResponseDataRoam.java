/*
 * Roaming response data that records the target transceiver group and a settable roam stage, on
 * top of the response link held by its parent class.
 */
package se.tortevio.plframetransmission.response;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import se.tortevio.plframetransmission.ProvidesNewHomeTrxListInformation;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.plframetransmission.roam.RoamStage;

/**
 * This class holds all the roaming statuses
 * 
 *
 */
@ToString(callSuper = true)
public class PLFTResponseDataRoam extends PLFTResponseDataImpl implements ProvidesNewHomeTrxListInformation {

  @Getter @Setter private RoamStage roamStage;
  @Getter private final TrxGroup trxGroup;

  /**
   * Creating this data always resets the roaming flag of the given response to false.
   */
  public PLFTResponseDataRoam(final PLFTResponse response, final TrxGroup trxGroup) {
    super(response);
    this.trxGroup = trxGroup;
    // No change to home
    response.setRoaming(false);
  }

}

package se.tortevio.pricerlabel.broadcast;

/**
 * SetBasePageRequestData only tells NORMAL_SET_BASE_PAGE apart; both other modes read as not
 * normal.
 */
public enum SetBasePageTransmissionMode {
    NORMAL_SET_BASE_PAGE, //Normally used
    SECURITY_SET_TEMP_PAGE,
    OLD_ESL_DO_NOT_BROAD_CAST;//We should not broadcast at all

}

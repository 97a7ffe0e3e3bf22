/*
 * Defines the kinds of electronic shelf label (ESL) request. Each constant carries an initial ESL
 * state, six yes/no traits (acknowledgement, displayed, targeted, writable, terminal, queryable)
 * and, for some constants, a request data class. Callers read the traits through the is* methods
 * and turn a command outcome into an ESL state with resolveState. Several predicates group
 * constants by identity rather than by trait, so a new constant must be added by hand to any group
 * it belongs in.
 */
package se.tortevio.pricerlabel;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.pricerlabel.request.PLRequestTypeData;
import se.tortevio.pricerlabel.request.PLRequestTypeDataChecksum;
import se.tortevio.pricerlabel.request.PLRequestTypeDataEslProperties;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLED;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLEDKeepAlive;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLEDKeepAliveSetup;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLink;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLinkProperties;
import se.tortevio.pricerlabel.request.PLRequestTypeDataUnlink;
import se.tortevio.pricerlabel.request.PLRequestTypeDataVerifyLed;
import se.tortevio.pricerlabel.request.PLRequestTypeIRPos;

/**
 * Enumeration describing how an ESL service request behaves.
 */
public enum PLRequestType {

	// DON'T FORGET TO SET ISNOTROMINGORGENERATEIRPOS() !
	LINK ( ESLState.WAITING_FOR_UPDATE, 		Acknowledgement.NO, Displayed.NO, Targeted.YES,	Writable.YES, Terminal.YES, Queryable.NO, PLRequestTypeDataLink.class ),

	/**
	 * Four unlink steps and UNLINK_ABSTRACT: only UNLINK_ABSTRACT is terminal and has a data
	 * class. The NOT_LINKED variants are targeted and the LINKED variants are not.
	 */
	UNLINK_INIT_FINDING_LINKED ( 				ESLState.WAITING_FOR_UPDATE, Acknowledgement.NO, Displayed.NO, Targeted.NO, Writable.YES, Terminal.NO, Queryable.NO ),
	UNLINK_INIT_FINDING_NOT_LINKED ( 			ESLState.WAITING_FOR_UPDATE, Acknowledgement.NO, Displayed.NO, Targeted.YES, Writable.YES, Terminal.NO, Queryable.NO ),
	UNLINK_ACTUAL_LINKED ( 						ESLState.WAITING_FOR_UPDATE, Acknowledgement.NO, Displayed.NO, Targeted.NO, Writable.YES, Terminal.NO, Queryable.NO ),
	UNLINK_ACTUAL_NOT_LINKED_XXX ( 				ESLState.WAITING_FOR_UPDATE, Acknowledgement.NO, Displayed.NO, Targeted.YES, Writable.YES, Terminal.NO, Queryable.NO ),
	UNLINK_ABSTRACT ( 							ESLState.WAITING_FOR_UPDATE, Acknowledgement.NO, Displayed.NO, Targeted.YES, Writable.YES, Terminal.YES, Queryable.NO, PLRequestTypeDataUnlink.class ),

	/**
	 * The three LED flash types are displayed but not writable, and each has its own data class.
	 * Only FLASH_LED counts as a path flash.
	 */
	FLASH_LED ( 								ESLState.WAITING_FOR_UPDATE, Acknowledgement.NO, Displayed.YES, Targeted.NO, Writable.NO, Terminal.NO, Queryable.NO, PLRequestTypeDataLED.class ),
	FLASH_LED_KEEP_ALIVE_SETUP (				ESLState.WAITING_FOR_UPDATE, Acknowledgement.NO, Displayed.YES, Targeted.NO, Writable.NO, Terminal.NO, Queryable.NO, PLRequestTypeDataLEDKeepAliveSetup.class ),
	FLASH_LED_KEEP_ALIVE ( 						ESLState.WAITING_FOR_UPDATE, Acknowledgement.NO, Displayed.YES, Targeted.NO, Writable.NO, Terminal.NO, Queryable.NO, PLRequestTypeDataLEDKeepAlive.class ),

	/**
	 * UPDATE and FORCED_UPDATE have identical traits and differ only by identity. FORCED_UPDATE is
	 * matched by isLinkOrForcedUpdate and UPDATE by isUpdateOrLink.
	 */
	UPDATE ( 									ESLState.WAITING_FOR_UPDATE, Acknowledgement.NO, Displayed.NO, Targeted.NO, Writable.YES, Terminal.NO, Queryable.NO ),
	FORCED_UPDATE ( 							ESLState.WAITING_FOR_UPDATE, Acknowledgement.NO, Displayed.NO, Targeted.NO, Writable.YES, Terminal.NO, Queryable.NO ),

	AUDIT ( 									ESLState.WAITING_FOR_UPDATE, Acknowledgement.NO, Displayed.YES, Targeted.NO, Writable.NO, Terminal.NO, Queryable.NO ),
	/**
	 * CHECKBATTERY is acknowledged, displayed and queryable, the same traits as the
	 * CHECK_FIRMWARE, CHECK_HARDWARE and CHECK_ESL_FEATURES group further down.
	 */
	CHECKBATTERY ( 								ESLState.WAITING_FOR_UPDATE, Acknowledgement.YES, Displayed.YES, Targeted.NO, Writable.NO, Terminal.NO, Queryable.YES ),
	/**
	 * This is the only constant whose initial state is ROAMING rather than WAITING_FOR_UPDATE.
	 */
	ROAMING ( 									ESLState.ROAMING, Acknowledgement.NO, Displayed.NO, Targeted.NO, Writable.NO, Terminal.NO, Queryable.NO ),
	SHOWVIEW ( 									ESLState.WAITING_FOR_UPDATE, Acknowledgement.NO, Displayed.YES, Targeted.NO, Writable.NO, Terminal.NO, Queryable.NO ),
	/**
	 * The SETBASEPAGE types have every trait set to NO and no data class, so only their identity
	 * sets them apart.
	 */
	SETBASEPAGE_ALTERNATE_PRICE_PAGE ( 			ESLState.WAITING_FOR_UPDATE, Acknowledgement.NO, Displayed.NO, Targeted.NO, Writable.NO, Terminal.NO, Queryable.NO ),
	SETBASEPAGE_BROADCAST ( 					ESLState.WAITING_FOR_UPDATE, Acknowledgement.NO, Displayed.NO, Targeted.NO, Writable.NO, Terminal.NO, Queryable.NO ),
	AUDIT_HEAVY ( 								ESLState.WAITING_FOR_UPDATE, Acknowledgement.NO, Displayed.YES, Targeted.NO, Writable.NO, Terminal.NO, Queryable.NO ),

	CHECK_FIRMWARE ( 							ESLState.WAITING_FOR_UPDATE, Acknowledgement.YES, Displayed.YES, Targeted.NO, Writable.NO, Terminal.NO, Queryable.YES ),
	CHECK_HARDWARE ( 							ESLState.WAITING_FOR_UPDATE, Acknowledgement.YES, Displayed.YES, Targeted.NO, Writable.NO, Terminal.NO, Queryable.YES ),
	CHECK_ESL_FEATURES ( 						ESLState.WAITING_FOR_UPDATE, Acknowledgement.YES, Displayed.YES, Targeted.NO, Writable.NO, Terminal.NO, Queryable.YES ),
	UPLOAD_FIRMWARE_BROADCAST ( 				ESLState.WAITING_FOR_UPDATE, Acknowledgement.NO, Displayed.YES, Targeted.NO, Writable.NO, Terminal.NO, Queryable.NO ),
	SETBASEPAGE_ACTIVE_PRICE_PAGE ( 			ESLState.WAITING_FOR_UPDATE, Acknowledgement.NO, Displayed.NO, Targeted.NO, Writable.NO, Terminal.NO, Queryable.NO ),
	SHOW_VIEW_D2_DM ( 							ESLState.WAITING_FOR_UPDATE, Acknowledgement.NO, Displayed.YES, Targeted.NO, Writable.NO, Terminal.NO, Queryable.NO ),

	/**
	 * PRELOAD and FORCED_PRELOAD share all traits and are told apart only by identity. isPreload
	 * matches both.
	 */
	PRELOAD ( 									ESLState.WAITING_FOR_UPDATE, Acknowledgement.NO, Displayed.NO, Targeted.NO, Writable.NO, Terminal.NO, Queryable.NO ),
	FORCED_PRELOAD ( 							ESLState.WAITING_FOR_UPDATE, Acknowledgement.NO, Displayed.NO, Targeted.NO, Writable.NO, Terminal.NO, Queryable.NO ),
	UPDATE_STATE_ONLY ( 						ESLState.WAITING_FOR_UPDATE, Acknowledgement.NO, Displayed.NO, Targeted.NO, Writable.NO, Terminal.NO, Queryable.NO ),

	/**
	 * This is the only queryable constant that is not acknowledged, and the only targeted one that
	 * is neither writable nor terminal.
	 */
	SET_NEW_ACCESS_CODE ( 						ESLState.WAITING_FOR_UPDATE, Acknowledgement.NO, Displayed.NO, Targeted.YES, Writable.NO, Terminal.NO, Queryable.YES ),

	VERIFY_CHECKSUM ( 							ESLState.WAITING_FOR_UPDATE, Acknowledgement.YES, Displayed.YES, Targeted.NO, Writable.NO, Terminal.NO, Queryable.YES, PLRequestTypeDataChecksum.class ),
	/**
	 * Unlike VERIFY_CHECKSUM, VERIFY_LED is acknowledged and displayed but not queryable.
	 */
	VERIFY_LED ( 								ESLState.WAITING_FOR_UPDATE, Acknowledgement.YES, Displayed.YES, Targeted.NO, Writable.NO, Terminal.NO, Queryable.NO, PLRequestTypeDataVerifyLed.class ),
	/**
	 * GENERATE_IR_POS is the only acknowledged constant that is not displayed.
	 */
	GENERATE_IR_POS ( 							ESLState.WAITING_FOR_UPDATE, Acknowledgement.YES, Displayed.NO, Targeted.NO, Writable.NO, Terminal.NO, Queryable.NO, PLRequestTypeIRPos.class ),

	/**
	 * Both property updates have every trait set to NO and are grouped by isPropertyUpdate.
	 */
	UPDATE_ESL_PROPERTIES ( 					ESLState.WAITING_FOR_UPDATE, Acknowledgement.NO, Displayed.NO, Targeted.NO, Writable.NO, Terminal.NO, Queryable.NO, PLRequestTypeDataEslProperties.class ),
	UPDATE_LINK_PROPERTIES ( 					ESLState.WAITING_FOR_UPDATE, Acknowledgement.NO, Displayed.NO, Targeted.NO, Writable.NO, Terminal.NO, Queryable.NO, PLRequestTypeDataLinkProperties.class );

	/**
	 * Supplied by each constant. Only ROAMING differs from WAITING_FOR_UPDATE.
	 */
	private final ESLState initialState;
	/**
	 * The constructor sets okState and failedState to OK and FAILED for every constant, so
	 * resolveState gives the same result for those outcomes whatever the type.
	 */
	private final ESLState okState;
	private final ESLState failedState;
	private Queryable queryable;
	private final Acknowledgement acknowledgement;
	private final Displayed displayed;
	private final Targeted targeted;
	private final Writable writable;
	private final Terminal terminal;
	/**
	 * Null for every constant built with the seven-argument constructor, for example UPDATE or
	 * AUDIT.
	 */
	private final Class<? extends PLRequestTypeData> dataClass;

	/**
	 * Each trait has its own private YES/NO enum type, so passing arguments in the wrong order
	 * fails to compile instead of silently swapping traits.
	 */
	private PLRequestType (
		ESLState initialState,
		Acknowledgement acknowledgement,
		Displayed displayed,
		Targeted targeted,
		Writable writable,
		Terminal terminal,
		Queryable queryable,
		Class<? extends PLRequestTypeData > dataClass
	){
		this.initialState = initialState;
		okState = ESLState.OK;
		failedState = ESLState.FAILED;

		this.acknowledgement = acknowledgement;
		this.displayed = displayed;
		this.dataClass = dataClass;

		this.targeted = targeted;
		this.writable = writable;
		this.terminal = terminal;
		this.queryable = queryable;
	}

	private PLRequestType (
		ESLState initialState,
		Acknowledgement acknowledgement,
		Displayed displayed,
		Targeted targeted,
		Writable writable,
		Terminal terminal,
		Queryable queryable
	){
		// Used by the constants that carry no request data, which leaves dataClass null.
		this(initialState, acknowledgement, displayed, targeted, writable, terminal, queryable, null);
	}

	/**
	 * Maps a command state to the ESL state it results in for this request type.
	 */
	public ESLState resolveState( CommandState commandState ) {
		// Only four command states are mapped. For example, FAILED gives FAILED and
		// DONE_PROCESS_NEXT gives OK for any constant. Both roaming states give ROAMING even when
		// the request type is not roaming. Any other state throws, and a null argument makes the
		// enum switch throw NullPointerException.
		switch( commandState ) {
		case FAILED:
			return getFailedState();
		case DONE_PROCESS_NEXT:
			return getOkState();
		case NACK_RESPONSE_SEND_TO_ROAMING:
		case ESL_IN_ROAMING_WAITING_FOR_RESPONSE:
			return ESLState.ROAMING;
		default:
			throw new IllegalArgumentException( "Unhandled CommandState: " + commandState );
		}
	}

	/**
	 * Matches all five unlink constants, including the non-terminal intermediate steps, and not
	 * only UNLINK_ABSTRACT.
	 */
	public boolean isUnlink() {
		return
			this == PLRequestType.UNLINK_ACTUAL_LINKED ||
			this == PLRequestType.UNLINK_ABSTRACT ||
			this == PLRequestType.UNLINK_ACTUAL_NOT_LINKED_XXX ||
			this == PLRequestType.UNLINK_INIT_FINDING_LINKED ||
			this == PLRequestType.UNLINK_INIT_FINDING_NOT_LINKED;
	}

	/**
	 * True for LINK and for each of the five unlink constants.
	 */
	public boolean isLinkOrUnlink() {
		return this == PLRequestType.LINK || isUnlink();
	}

	/**
	 * Overlaps isSearchOrRoaming on ROAMING, GENERATE_IR_POS and VERIFY_LED. This method adds
	 * UPLOAD_FIRMWARE_BROADCAST.
	 */
	public boolean isRoamingRelated(){
		return
			this == PLRequestType.ROAMING ||
			this == PLRequestType.GENERATE_IR_POS ||
			this == PLRequestType.VERIFY_LED ||
			this == PLRequestType.UPLOAD_FIRMWARE_BROADCAST;
	}

	/**
	 * This method adds the two UNLINK_INIT_FINDING steps instead, so the two predicates are not
	 * interchangeable.
	 */
	public boolean isSearchOrRoaming( ){
		return
				this == PLRequestType.ROAMING ||
				this == PLRequestType.GENERATE_IR_POS ||
				this == PLRequestType.VERIFY_LED ||
				this == PLRequestType.UNLINK_INIT_FINDING_LINKED ||
				this == PLRequestType.UNLINK_INIT_FINDING_NOT_LINKED;
	}

	public boolean isLinkOrForcedUpdate(){
		return this == PLRequestType.LINK || this == PLRequestType.FORCED_UPDATE;
	}

	public boolean isPreload(){
		return this == PLRequestType.PRELOAD || this == PLRequestType.FORCED_PRELOAD;
	}

	/**
	 * A LED flash, where an ack on any frame of the chain shows the label was reached.
	 */
	public boolean isPathFlash(){
		return this == PLRequestType.FLASH_LED;
	}
	
	/**
	 * Written as exclusions, so it returns true for every constant except these two, including any
	 * constant added later.
	 */
	public boolean isNotRoamingOrGenerateIrPos(){
		return this != PLRequestType.ROAMING && this != PLRequestType.GENERATE_IR_POS;
	}

	public boolean isPropertyUpdate(){
		return this == PLRequestType.UPDATE_ESL_PROPERTIES || this == PLRequestType.UPDATE_LINK_PROPERTIES;
	}

	public boolean isUpdateOrLink(){
		return this == PLRequestType.UPDATE || this == PLRequestType.LINK;
	}

	/**
	 * Each trait test compares against YES, so it depends only on the argument the constant passed
	 * to the constructor.
	 */
	public boolean isAcknowledged(){
		return acknowledgement == Acknowledgement.YES;
	}

	public boolean isWritable(){
		return writable == Writable.YES;
	}

	public boolean isDisplayed(){
		return displayed == Displayed.YES;
	}

	public boolean isTargeted(){
		return targeted == Targeted.YES;
	}

	public boolean isTerminal(){
		return terminal == Terminal.YES;
	}

	/**
	 * Six constants return true: CHECKBATTERY, the three CHECK_* types, SET_NEW_ACCESS_CODE and
	 * VERIFY_CHECKSUM.
	 */
	public boolean isQueryable(){
		return queryable == Queryable.YES;
	}

	public ESLState getInitialState(){
		return initialState;
	}

	public ESLState getFailedState(){
		return failedState;
	}

	public ESLState getOkState() {
		return okState;
	}

	/**
	 * Returns null for constants without request data, so callers must check before using it.
	 */
	public Class<? extends PLRequestTypeData > getDataClass() {
		return dataClass;
	}

	private static enum Displayed { YES, NO };
	private static enum Targeted  { YES, NO };
	private static enum Writable  { YES, NO };
	private static enum Acknowledgement  { YES, NO };
	private static enum Terminal  { YES, NO };
	private static enum Queryable  { YES, NO };
}

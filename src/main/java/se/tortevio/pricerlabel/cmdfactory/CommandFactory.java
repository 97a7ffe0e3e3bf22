/*
 * Turns a request type into the Command that carries it out for one label. create picks a label
 * family from the extended driver's features and hands off to a per-family builder. Each builder
 * maps the request type through a switch and throws DoneProcessNextException for types that family
 * does not support. DM and D1 labels share a set of commands that is tried before splitting into
 * DM-only and D1-only builders. Shared, D1, DM and poster commands get command information
 * injected through IntentFactory, while IR key and broadcast commands are returned as built.
 */
package se.tortevio.pricerlabel.cmdfactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.broadcast.BroadcastPricerLabel;
import se.tortevio.pricerlabel.broadcast.FlashLedKeepAliveBroadcastCommand;
import se.tortevio.pricerlabel.broadcast.SetBasePageBroadcastCommand;
import se.tortevio.pricerlabel.broadcast.ShowViewCommand;
import se.tortevio.pricerlabel.broadcast.ShowViewD2DMCommand;
import se.tortevio.pricerlabel.broadcast.UploadFirmwareBroadcastCommandDM;
import se.tortevio.pricerlabel.cmd.Command;
import se.tortevio.pricerlabel.d1.ArbitraryUnlinkCommandD1;
import se.tortevio.pricerlabel.d1.CheckBatteryCommandD1;
import se.tortevio.pricerlabel.d1.LinkCommandD1;
import se.tortevio.pricerlabel.d1.UnLinkCommandD1;
import se.tortevio.pricerlabel.d1.UpdateCommandD1;
import se.tortevio.pricerlabel.d1.VerifyChecksumCommandD1;
import se.tortevio.pricerlabel.d1dm.AuditCommandD1DM;
import se.tortevio.pricerlabel.d1dm.FlashLedCommandD1DM;
import se.tortevio.pricerlabel.d1dm.FlashLedKeepAliveSetupCommandD1DM;
import se.tortevio.pricerlabel.d1dm.GenerateIRPosCommandD1DM;
import se.tortevio.pricerlabel.d1dm.RoamingCommandD1DM;
import se.tortevio.pricerlabel.d1dm.SetNewAccessCodeCommandD1DM;
import se.tortevio.pricerlabel.d1dm.UnlinkCommandD1DM;
import se.tortevio.pricerlabel.d1dm.UpdateEslPropertiesD1DM;
import se.tortevio.pricerlabel.d1dm.UpdateLinkPropertiesD1DM;
import se.tortevio.pricerlabel.dm.ArbitraryUnlinkCommandDM;
import se.tortevio.pricerlabel.dm.CheckBatteryCommandDM;
import se.tortevio.pricerlabel.dm.CheckEslFeaturesCommandDM;
import se.tortevio.pricerlabel.dm.CheckFirmWareCommandDM;
import se.tortevio.pricerlabel.dm.CheckHardwareCommandDM;
import se.tortevio.pricerlabel.dm.LinkCommandDM;
import se.tortevio.pricerlabel.dm.PreloadCommandDM;
import se.tortevio.pricerlabel.dm.SetBasePageActivePageCommandDM;
import se.tortevio.pricerlabel.dm.SetBasePageAlternatePriceCommandDM;
import se.tortevio.pricerlabel.dm.UnLinkCommandDM;
import se.tortevio.pricerlabel.dm.UpdateCommandDM;
import se.tortevio.pricerlabel.dm.VerifyChecksumCommandDm;
import se.tortevio.pricerlabel.dm.VerifyLedCommandDM;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.irKey.LinkCommandIRKey;
import se.tortevio.pricerlabel.irKey.RoamingCommandIRKey;
import se.tortevio.pricerlabel.irKey.UnLinkCommandIRKey;
import se.tortevio.pricerlabel.poster.LinkCommandPoster;
import se.tortevio.pricerlabel.poster.PosterCommand;
import se.tortevio.pricerlabel.poster.UnlinkCommandPoster;
import se.tortevio.pricerlabel.poster.UpdateCommandPoster;

/**
 * Handles creating the Command from the requested PLRequestType
 */
public class CommandFactory {
    
    private static final Logger logger = LogManager.getLogger(CommandFactory.class);

    /**
     * eslBarcode alone selects the driver and the family. label and request are only passed
     * through to the chosen builder, and the checked exceptions come from those builders.
     */
    public static Command create(ValidESLBarcode eslBarcode, PLRequestType pricerLabelRequestType, PricerLabel label, PLRequest request,
                                 CommonServices services) throws ESLFailStateException, DoneProcessNextException {
        Command command;
        
        EslDriverType driver = services.getDevCap().getExtendedDriver(eslBarcode);
        
        // Order decides the family: a driver with the DM or D1 feature goes here even if it also
        // has the IR key or poster feature. The broadcast test further down runs only for drivers
        // with none of these features, and it checks the barcode, not the driver.
        if (driver.hasFeature(EslFeature.DM, null) || driver.hasFeature(EslFeature.D1, null)) {
            command = createD1Dm(pricerLabelRequestType, label, request, services);

        } else if (driver.hasFeature(EslFeature.IR_KEY, null)) {
            command = createIrKey(pricerLabelRequestType, label, services);

        } else if (driver.hasFeature(EslFeature.POSTER, null)) {
            command = createPoster(pricerLabelRequestType, label, request, services);

        } else if (eslBarcode.isBroadcastESL()) {
            command = createBroadcast(pricerLabelRequestType, label, request, services);

        } else {
            // An unknown family is an IllegalArgumentException. An unsupported request type within
            // a known family instead raises DoneProcessNextException from its builder.
            logger.error("L67287 : Internal error: Unhandled esltype when creating Command: {}", driver.getName());
            throw new IllegalArgumentException("Internal error: Unhandled esltype when creating Command");

        }

        return command;
    }

    @SuppressWarnings("deprecation")
    private static Command createD1Dm(PLRequestType pricerLabelRequestType, PricerLabel pricerLabel, PLRequest pricerLabelRequest,
                                      CommonServices services) throws ESLFailStateException, DoneProcessNextException {
        // Stays null when the request type is not one of the shared D1/DM types below. That null
        // is what lets control fall through to the DM or D1 builder.
        Command command = null;

        switch (pricerLabelRequestType) {
            case FLASH_LED_KEEP_ALIVE_SETUP:
                command = new FlashLedKeepAliveSetupCommandD1DM(pricerLabel, services);
                break;

            case FLASH_LED:
                command = new FlashLedCommandD1DM(pricerLabel, services);
                break;

            // Both unlink-finding variants build the same command for D1 and DM labels.
            case UNLINK_INIT_FINDING_NOT_LINKED:
            case UNLINK_INIT_FINDING_LINKED:
                command = new UnlinkCommandD1DM(pricerLabel, services);
                break;

            case GENERATE_IR_POS:
                command = new GenerateIRPosCommandD1DM(pricerLabel, services);
                break;

            case ROAMING:
                command = new RoamingCommandD1DM(pricerLabel, services);
                break;

            case UPDATE_ESL_PROPERTIES:
                command = new UpdateEslPropertiesD1DM(pricerLabel, services);
                break;

            case UPDATE_LINK_PROPERTIES:
                command = new UpdateLinkPropertiesD1DM(pricerLabel, services);
                break;

            case AUDIT:
                command = new AuditCommandD1DM(pricerLabel, services);
                break;

            case SET_NEW_ACCESS_CODE:
                command = new SetNewAccessCodeCommandD1DM(pricerLabel, services);
                break;

            default:
                // This is handled below
                break;
        }

        // A matched shared command gets its information injected here, and prepare is not called
        // on it.
        if (command != null) {
            IntentFactory.injectCommandInfo(command, pricerLabelRequestType, pricerLabel, pricerLabelRequest, services);
            return command;
        }

        // Here the label's own features choose the builder, not the driver's, and DM is tried
        // before SEGMENT. A label with neither feature is logged with its default driver's name
        // and rejected with IllegalArgumentException, even though create routed it here by the
        // driver's DM or D1 feature.
        if (pricerLabel.hasFeature3(EslFeature.DM)) {
            return createDm(pricerLabelRequestType, pricerLabel, pricerLabelRequest, services);
            
        } else if (pricerLabel.hasFeature3(EslFeature.SEGMENT)) {
            return createD1(pricerLabelRequestType, pricerLabel, pricerLabelRequest, services);
        }

        logger.error("L52716 : Internal error: Unhandled esl type when creating Command: {}",
                     pricerLabel.getDeviceCapabilities().getDefaultDriver().getName());
        throw new IllegalArgumentException("Internal error: Unhandled esl type when creating Command");
    }
    
    @SuppressWarnings("deprecation")
    private static Command createD1(PLRequestType pricerLabelRequestType, PricerLabel pricerLabel, PLRequest pricerLabelRequest,
                                      CommonServices services) throws ESLFailStateException, DoneProcessNextException {
        Command command;

        switch (pricerLabelRequestType) {
            // LINK and FORCED_UPDATE build the same link command, as they also do in the DM, IR
            // key and poster builders.
            case LINK:
            case FORCED_UPDATE:
                command = new LinkCommandD1(pricerLabel, services);
                break;

            case UPDATE:
                command = new UpdateCommandD1(pricerLabel, services);
                break;

            case UNLINK_ACTUAL_LINKED:
                command = new UnLinkCommandD1(pricerLabel, services);
                break;

            // The not-linked variant gets a separate arbitrary-unlink command, not the regular
            // unlink.
            case UNLINK_ACTUAL_NOT_LINKED_XXX:
                command = new ArbitraryUnlinkCommandD1(pricerLabel, services);
                break;

            case VERIFY_CHECKSUM:
                command = new VerifyChecksumCommandD1(pricerLabel, services);
                break;

            case CHECKBATTERY:
                command = new CheckBatteryCommandD1(pricerLabel, services);
                break;

            // Types outside this list are logged at debug level and end with
            // DoneProcessNextException, not with an error or an ESLFailStateException.
            default:
                logger.debug("L65522 : {} Unsupported command {} for D1 ESL. Ignoring", pricerLabel.getBarcode(),
                             pricerLabelRequestType);
                throw new DoneProcessNextException("Unsupported command for poster", null);

        }

        // Only this builder calls prepare on the command, and it does so before IntentFactory
        // injects the command information.
        command.prepare(pricerLabelRequest);
        IntentFactory.injectCommandInfo(command, pricerLabelRequestType, pricerLabel, pricerLabelRequest, services);

        return command;
    }

    /**
     * Create command for DM ESL
     */
    private static Command createDm(PLRequestType pricerLabelRequestType, PricerLabel pricerLabel, PLRequest pricerLabelRequest,
                                 CommonServices services) throws ESLFailStateException, DoneProcessNextException {
        Command command;

        // Covers every type the D1 builder handles, plus preload, base page, firmware, LED,
        // hardware and feature checks.
        switch (pricerLabelRequestType) {
            case LINK:
            case FORCED_UPDATE:
                command = new LinkCommandDM(pricerLabel, services);
                break;

            case UPDATE:
                command = new UpdateCommandDM(pricerLabel, services);
                break;

            case UNLINK_ACTUAL_LINKED:
                command = new UnLinkCommandDM(pricerLabel, services);
                break;

            case UNLINK_ACTUAL_NOT_LINKED_XXX:
                command = new ArbitraryUnlinkCommandDM(pricerLabel, services);
                break;

            case VERIFY_CHECKSUM:
                command = new VerifyChecksumCommandDm(pricerLabel, services);
                break;

            case CHECKBATTERY:
                command = new CheckBatteryCommandDM(pricerLabel, services);
                break;

            // PRELOAD and FORCED_PRELOAD share one preload command.
            case PRELOAD:
            case FORCED_PRELOAD:
                command = new PreloadCommandDM(pricerLabel, services);
                break;

            case SETBASEPAGE_ALTERNATE_PRICE_PAGE:
                command = new SetBasePageAlternatePriceCommandDM(pricerLabel, services);
                break;

            case SETBASEPAGE_ACTIVE_PRICE_PAGE:
                command = new SetBasePageActivePageCommandDM(pricerLabel, services);
                break;

            case CHECK_FIRMWARE:
                command = new CheckFirmWareCommandDM(pricerLabel, services);
                break;

            case VERIFY_LED:
                command = new VerifyLedCommandDM(pricerLabel, services);
                break;

            case CHECK_HARDWARE:
                command = new CheckHardwareCommandDM(pricerLabel, services);
                break;

            case CHECK_ESL_FEATURES:
                command = new CheckEslFeaturesCommandDM(pricerLabel, services);
                break;

            default:
                logger.debug("D44122 : {} Unsupported command {} for DM ESL. Ignoring", pricerLabel.getBarcode(),
                             pricerLabelRequestType);
                throw new DoneProcessNextException("Unsupported command for poster", null);

        }

        // Unlike createD1, prepare is not called before injection.
        IntentFactory.injectCommandInfo(command, pricerLabelRequestType, pricerLabel, pricerLabelRequest, services);

        return command;
    }

    @SuppressWarnings("deprecation")
    private static Command createBroadcast(PLRequestType pricerLabelRequestType, PricerLabel label, PLRequest request,
                                           CommonServices services)
                                                                    throws ESLFailStateException,
                                                                    DoneProcessNextException {
        // A broadcast barcode must come with a BroadcastPricerLabel. Any other label type is
        // logged and raises ESLFailStateException before any command is built.
        if (!(label instanceof BroadcastPricerLabel)) {
            logger.error("L67393 : {} Internal error, wrong esl type, should be DM", request.getBarcode());
            throw new ESLFailStateException("Internal error, wrong esl type, should be DM");
        }

        BroadcastPricerLabel broadcast = (BroadcastPricerLabel) label;
        // Each case returns directly, so broadcast commands skip IntentFactory injection.
        switch (pricerLabelRequestType) {

            case SHOWVIEW:
                return new ShowViewCommand(broadcast, services);

            case SETBASEPAGE_BROADCAST:
                return new SetBasePageBroadcastCommand(broadcast, services);

            case SHOW_VIEW_D2_DM:
                return new ShowViewD2DMCommand(broadcast, services);

            // This case passes the original label rather than the cast variable; both refer to the
            // same object.
            case FLASH_LED_KEEP_ALIVE:
                return new FlashLedKeepAliveBroadcastCommand(label, services);

            // Only this broadcast command receives the request, from which its constructor reads
            // the firmware data.
            case UPLOAD_FIRMWARE_BROADCAST:
                return new UploadFirmwareBroadcastCommandDM(broadcast, request, services);

            default:
                logger.debug("L44703 : {} Unsupported command {} for broadcast transmission. Ignoring", label.getBarcode(),
                             pricerLabelRequestType);
                throw new DoneProcessNextException("Unsupported command for poster", null);
        }
    }

    private static Command createIrKey(PLRequestType pricerLabelRequestType, PricerLabel label, CommonServices services)
                                                                                                                        throws DoneProcessNextException {
        // IR key commands are returned without IntentFactory injection or a prepare call.
        switch (pricerLabelRequestType) {

            case LINK:
            case FORCED_UPDATE:
                return new LinkCommandIRKey(label, services);

            case UNLINK_ACTUAL_LINKED:
            // Both actual-unlink variants map to one IR key unlink command.
            case UNLINK_ACTUAL_NOT_LINKED_XXX:
                return new UnLinkCommandIRKey(label, services);

            // Reuses the shared D1/DM unlink command for IR keys. UNLINK_INIT_FINDING_NOT_LINKED
            // is not listed, so it falls to the default and is unsupported here.
            case UNLINK_INIT_FINDING_LINKED:
                return new UnlinkCommandD1DM(label, services);

            case ROAMING:
                return new RoamingCommandIRKey(label, services);

            default:
                logger.debug("L65248 : {} Unsupported command {} for IR key. Ignoring", label.getBarcode(),
                             pricerLabelRequestType);
                throw new DoneProcessNextException("Unsupported command for poster", null);
        }
    }

    /**
     * Create command for poster ESL
     */
    private static Command createPoster(PLRequestType pricerLabelRequestType, PricerLabel pricerLabel, PLRequest pricerLabelRequest,
                                        CommonServices services) throws ESLFailStateException,
                                                                          DoneProcessNextException {
        // Declared as PosterCommand, so every case must build a poster command.
        PosterCommand command;

        switch (pricerLabelRequestType) {
            case LINK:
            case FORCED_UPDATE:
                command = new LinkCommandPoster(pricerLabel, services);
                break;

            case UPDATE:
                command = new UpdateCommandPoster(pricerLabel, services);
                break;

            // The poster builder maps the init-finding unlink to the same command as an actual
            // linked unlink. UNLINK_ACTUAL_NOT_LINKED_XXX is not listed and is unsupported.
            case UNLINK_INIT_FINDING_LINKED:
            case UNLINK_ACTUAL_LINKED:
                command = new UnlinkCommandPoster(pricerLabel, services);
                break;

            default:
                logger.debug("L67286 : {} Unsupported command {} for poster. Ignoring", pricerLabel.getBarcode(),
                             pricerLabelRequestType);
                throw new DoneProcessNextException("Unsupported command for poster", null);
        }

        // Poster commands get the same IntentFactory injection as the D1 and DM commands, without
        // a prepare call.
        IntentFactory.injectCommandInfo(command, pricerLabelRequestType, pricerLabel, pricerLabelRequest, services);

        return command;
    }
}

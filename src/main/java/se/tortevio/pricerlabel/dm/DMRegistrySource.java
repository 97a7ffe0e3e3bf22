/*
 * Chooses the label register a view is drawn into, following a PriceRegister policy. The
 * constructor lowers the policy to ALWAYS_ZERO when the label lacks page switching or its type
 * lacks preloading for this barcode, so later lookups need no capability checks. getESLRegister
 * checks the view type first and the policy second. Active and inactive register ids come from
 * DMPLDBManager and are cached in the instance, so a source keeps the database answer from its
 * first lookup.
 */
package se.tortevio.pricerlabel.dm;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.serverapi.enums.ViewType;

public class DMRegistrySource implements ESLView.RegisterSource {
    public enum PriceRegister {
        USE_CURRENT_PRICE,
        USE_PRELOAD_REGISTER,
        ALWAYS_ZERO
    }

    private final PriceRegister priceRegister;
    private final ValidESLBarcode barcode;
    /**
     * Filled lazily by getESLRegister; null means not looked up yet.
     */
    private Integer currentPriceRegister = null;
    private Integer preloadRegister = null;
    private final ESLConfigurationServiceInternal eslConfigService;
    private final PricerLabel pricerLabel;
    private final EslDriverType driverType;

    public DMRegistrySource(PriceRegister priceRegister, PricerLabel pricerLabel, ESLConfigurationServiceInternal eslConfigService) {
        barcode = pricerLabel.getBarcode();
        this.eslConfigService = eslConfigService;
        this.pricerLabel = pricerLabel;
        driverType = pricerLabel.getDeviceCapabilities().getDefaultDriver();

        // Labels without page switching or preloading support always use register 0.
        if (priceRegister != PriceRegister.ALWAYS_ZERO) {
            ESLType type = eslConfigService.getType(driverType.getType());
            if (!pricerLabel.supportsPageSwitching() || !type.supportsPreloading(pricerLabel.getBarcode())) {
                // The parameter is reassigned before it is stored, so the final field holds the
                // lowered policy.
                priceRegister = PriceRegister.ALWAYS_ZERO;
            }
        }
        this.priceRegister = priceRegister;
    }

    @Override
    public boolean useUserSpecified() {
        return false;
    }

    @Override
    public byte getESLRegister(ESLView view) {
        if (view.getType() == ViewType.INFO) {
            // Config views uses a defined register, regardless of other settings.
            return view.getConfigRegister().byteValue();
        }
        if (view.getType() == ViewType.OFF) {
            // OFF mode always uses register 0.
            return 0;
        }

        if (priceRegister == PriceRegister.ALWAYS_ZERO) {
            return 0;
        }

        if (priceRegister == PriceRegister.USE_CURRENT_PRICE) {
            if (currentPriceRegister == null) {
                // Once the lookup has returned a value, later calls on this instance reuse it
                // without asking the database again.
                currentPriceRegister = DMPLDBManager.getDmInstance().getActiveRegisterId(barcode,
                        eslConfigService.getType(driverType.getType().intValue()), pricerLabel.getDeviceCapabilities());
            }
            return currentPriceRegister.byteValue();
        }
        if (priceRegister == PriceRegister.USE_PRELOAD_REGISTER) {
            if (preloadRegister == null) {
                preloadRegister = DMPLDBManager.getDmInstance().getInactiveRegisterId(barcode,
                        eslConfigService.getType(driverType.getType().intValue()), pricerLabel.getDeviceCapabilities());
            }
            return preloadRegister.byteValue();
        }
        // Should never get here.
        throw new PricerRuntimeException("Internal error, and eslview type was ignored: " + view.getType());
    }
}

/*
 * Builds the PDA configuration by starting from hard-coded defaults and overlaying the key/value
 * settings and item-property rows stored in the database. Saving works the other way: the
 * configuration is flattened into key/value rows, and all stored item-property rows are replaced,
 * inside one transaction. getPDAConfig and updatePDAConfig share a set of string keys, so each key
 * written on save needs a matching case in the read switch, or the saved value is silently ignored
 * on the next read. The cache version string is computed once, when the instance is created, and
 * then only returned.
 */
package se.tortevio.pda;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

import se.tortevio.Remote.RemotePDAConfig;
import se.tortevio.Remote.RemotePDAConfig.ConfigFingerprint;
import se.tortevio.Remote.RemotePDAConfig.ConfigHome;
import se.tortevio.Remote.RemotePDAConfig.ConfigItemProperty;
import se.tortevio.Remote.RemotePDAConfig.ConfigLink;
import se.tortevio.Remote.RemotePDAConfig.ConfigMenu;
import se.tortevio.Remote.RemotePDAConfig.ConfigPresentation;
import se.tortevio.Remote.RemotePDAConfig.ConfigPrint;
import se.tortevio.Remote.RemotePDAConfig.ConfigSearch;
import se.tortevio.Remote.RemotePDAConfig.ConfigSystem;
import se.tortevio.Remote.RemotePDAConfig.ConfigUserPosition;
import se.tortevio.commons.version.JarVersionParser;
import se.tortevio.jpa.TransactionBaseImpl;
import se.tortevio.jpa.exception.PricerDBException;
import se.tortevio.pda.jpa.dao.PDAConfigurationDAO;
import se.tortevio.pda.jpa.dao.PDAItemChangeDAO;
import se.tortevio.pda.jpa.entity.PDAConfiguration;
import se.tortevio.pda.jpa.entity.PDAItemChange;

/**
 * PDAConfiguration service impl.
 */

@Service("PDAConfigurationService")
public class PDAConfigurationServiceImpl extends TransactionBaseImpl implements PDAConfigurationServiceInternal {

    /**
     * Used only to warn when saving the configuration fails.
     */
    private static final Logger log = LogManager.getLogger(PDAConfigurationServiceImpl.class);

    /**
     * Instance field initializer, so the version is read once per service instance and every later
     * getCacheVersion call returns the same string.
     */
    private String cacheVersion = JarVersionParser.getUrlEncodedR3ServerVersion();


    /**
     * Reads every settings row and every item-change row, then applies them over a fresh default
     * configuration. Keys with no stored row keep their default. A value that cannot be parsed as
     * an integer or enum constant throws out of this method, with no fallback to the default.
     */
    @Override
    public RemotePDAConfig getPDAConfig() {
        // Declared outside the try so the loaded lists remain usable after the finally block has
        // released the entity manager.
        List<PDAConfiguration> configResults;
        List<PDAItemChange> changeResults;

        // Only reads happen here, so no transaction is requested; the try/finally exists so the
        // entity manager is released even if a DAO read throws.
        try {
            //For DB
            PDAConfigurationDAO pdaConfigDAO = new PDAConfigurationDAO();
            PDAItemChangeDAO pdaItemChangeDAO = new PDAItemChangeDAO();

            //get all changes
            configResults = pdaConfigDAO.getAll();
            changeResults = pdaItemChangeDAO.getAll();

        } finally {
            // Runs whether the reads succeed or fail. Everything after this line works only on the
            // already loaded lists.
            releaseEntityManager();
        }

        //start from the default config
        RemotePDAConfig config = getDefaultPDAConfig();

        // The section objects are taken once and changed in place by the setters below. They are
        // never set back on config, so the overrides reach the returned result through these same
        // objects.
        RemotePDAConfig.ConfigSystem cs = config.getConfigSystem();
        RemotePDAConfig.ConfigMenu cm = config.getConfigMenu();
        RemotePDAConfig.ConfigHome ch = config.getConfigHome();
        RemotePDAConfig.ConfigLink cl = config.getConfigLink();
        RemotePDAConfig.ConfigPresentation cp = config.getConfigPresentation();
        RemotePDAConfig.ConfigPrint cpr = config.getConfigPrint();
        RemotePDAConfig.ConfigSearch cse = config.getConfigSearch();
        RemotePDAConfig.ConfigFingerprint cf = config.getConfigFingerprint();
        RemotePDAConfig.ConfigUserPosition cup = config.getConfigUserPosition();

        //Update config with changes from database
        for (PDAConfiguration con : configResults) {
            String key = con.getKey();
            String value = con.getValue();
            // Computed for every row, even non-boolean keys. Only a case-insensitive "true" yields
            // true: "TRUE" gives true, but "yes", "1" or an empty string give false. A row's value
            // must be non-null, because equalsIgnoreCase is called on it for every row.
            Boolean valueAsBoolean = value.equalsIgnoreCase("true");

            // A switch on a String throws NullPointerException for a null key, so stored keys must
            // be non-null.
            switch (key) {
                case "SYSTEM_LANGUAGE":
                    cs.setLanguage(value);
                    break;
                case "SYSTEM_THEME":
                    cs.setTheme(value);
                    break;
                case "SYSTEM_LOGIN_NEEDED":
                    cs.setLoginNeeded(valueAsBoolean);
                    break;
                case "SYSTEM_TIMEOUT_DURATION":
                    // Parsed as a decimal int: "15000" gives 15000, while "15s" or "" throw
                    // NumberFormatException, which ends the whole read.
                    cs.setTimeoutDuration(Integer.valueOf(value));
                    break;
                case "MENU_SHOW_REFRESH":
                    cm.setShowRefresh(valueAsBoolean);
                    break;
                case "MENU_SHOW_CLOSE":
                    cm.setShowClose(valueAsBoolean);
                    break;
                case "MENU_SHOW_HOME":
                    cm.setShowHome(valueAsBoolean);
                    break;
                case "MENU_LOGO_MODE":
                    // Enum valueOf needs the exact, case-sensitive constant name: "DEFAULT" works,
                    // "default" throws IllegalArgumentException. updatePDAConfig stores
                    // getLogoMode().toString(), so the round trip depends on that string matching
                    // the constant name.
                    cm.setLogoMode(RemotePDAConfig.ConfigMenu.LogoMode.valueOf(value));
                    break;
                case "MENU_CUSTOM_LOGO_ID":
                    cm.setCustomLogoId(Integer.valueOf(value));
                    break;
                case "HOME_SHOW_LINK":
                    ch.setShowLink(valueAsBoolean);
                    break;
                case "HOME_SHOW_UNLINK":
                    ch.setShowUnlink(valueAsBoolean);
                    break;
                case "HOME_SHOW_PRINT":
                    ch.setShowPrint(valueAsBoolean);
                    break;
                case "HOME_SHOW_PRESENTATION":
                    ch.setShowPresentation(valueAsBoolean);
                    break;
                case "HOME_SHOW_ITEM_INFORMATION":
                    ch.setShowItemInformation(valueAsBoolean);
                    break;
                case "HOME_SHOW_SEARCH":
                    ch.setShowSearch(valueAsBoolean);
                    break;
                case "HOME_SHOW_QUICK_SEARCH":
                    ch.setShowQuickSearch(valueAsBoolean);
                    break;
                case "HOME_SHOW_STATUS":
                    ch.setShowStatus(valueAsBoolean);
                    break;
                case "HOME_SHOW_POSTER":
                    ch.setShowPoster(valueAsBoolean);
                    break;
                case "HOME_SHOW_PICK_LIST":
                    ch.setShowPickList(valueAsBoolean);
                    break;
                case "HOME_SHOW_TASK_TO_LIGHT":
                    ch.setShowTaskToLight(valueAsBoolean);
                    break;
                case "HOME_SHOW_FINGERPRINT":
                    ch.setShowFingerprint(valueAsBoolean);
                    break;
                case "HOME_SHOW_ICONS_ONLY":
                    ch.setShowIconsOnly(valueAsBoolean);
                    break;
                case "LINK_PLAY_LINK_SUCCESS_SOUND":
                    cl.setPlayLinkSuccessSound(valueAsBoolean);
                    break;
                case "LINK_PLAY_LINK_FAILURE_SOUND":
                    cl.setPlayLinkFailureSound(valueAsBoolean);
                    break;
                case "LINK_SHOW_DEPARTMENT_SELECTION":
                    cl.setShowLinkDepartmentSelection(valueAsBoolean);
                    break;
                case "LINK_SHOW_LOCATION_SELECTION":
                    cl.setShowLocationSelection(valueAsBoolean);
                    break;
                case "LINK_GEO_LINK_MODE":
                    // Same exact-name rule as the logo mode: an unknown or differently cased value
                    // throws instead of keeping the default.
                    cl.setGeoLinkMode(RemotePDAConfig.ConfigLink.GeoLinkMode.valueOf(value));
                    break;
                case "PRESENTATION_PROPERTY_MODE":
                    cp.setPropertyMode(RemotePDAConfig.ConfigPresentation.PropertyMode.valueOf(value));
                    break;
                case "PRESENTATION_PROPERTY":
                    cp.setProperty(value);
                    break;
                case "PRESENTATION_LIMITED_VALUES":
                    cp.setLimitedValues(value);
                    break;
                case "PRINT_SHOW_PDA_LISTS_ONLY":
                    cpr.setShowPDAListsOnly(valueAsBoolean);
                    break;
                case "PRINT_SHOW_PRINTER_GROUPS":
                    cpr.setShowPrinterGroups(valueAsBoolean);
                    break;
                case "SEARCH_SHOW_FLASH_LOCATOR":
                    cse.setShowFlashProductLocator(valueAsBoolean);
                    break;
                case "SEARCH_SHOW_FLASH_DURATION":
                    cse.setShowFlashDuration(valueAsBoolean);
                    break;
                case "SEARCH_DEFAULT_FLASH_DURATION":
                    // Same decimal-int parsing as the timeout; for example, "300" gives 300.
                    cse.setDefaultFlashDuration(Integer.valueOf(value));
                    break;
                case "FINGERPRINT_ICON_RADIUS":
                    cf.setFingerprintIconRadius(Integer.valueOf(value));
                    break;
                case "FINGERPRINT_ENABLE_ADD":
                    cf.setEnableFingerprintAdd(valueAsBoolean);
                    break;
                case "FINGERPRINT_ENABLE_UPDATE":
                    cf.setEnableFingerprintUpdate(valueAsBoolean);
                    break;
                case "FINGERPRINT_ENABLE_REMOVE":
                    cf.setEnableFingerprintRemove(valueAsBoolean);
                    break;
                case "FINGERPRINT_ENABLE_MEASURE":
                    cf.setEnableFingerprintMeasure(valueAsBoolean);
                    break;
                case "FINGERPRINT_DEFAULT_MODE":
                    // Same exact-name enum rule as the other mode settings.
                    cf.setDefaultFingerprintMode(RemotePDAConfig.ConfigFingerprint.FingerprintMode.valueOf(value));
                    break;
                case "USER_POSITION_POLESTAR_ENABLED":
                	cup.setPolestarEnabled(valueAsBoolean);
                	break;
                case "USER_POSITION_POLESTAR_API_KEY":
                	cup.setPolestarApiKey(value);
                	break;
                case "USER_POSITION_CHOSEN_TRANSFORMATION":
                	cup.setChosenTransformationName(value);
                	break;
                case "USER_POSITION_DEMO_MODE_ENABLED":
                	cup.setDemoModeEnabled(valueAsBoolean);
                	break;
                // Keys this switch does not know, such as rows for settings that no longer exist,
                // are skipped, and the related defaults stay unchanged.
                default:
                    break;
            }
        }

        //update itemproperties
        TreeSet<ConfigItemProperty> set = new TreeSet<ConfigItemProperty>(config.getConfigItemProperties());

        //update from database
        for (PDAItemChange change : changeResults) {
            // Turns a stored row into the same property type the defaults use, so the TreeSet
            // below can compare it with the default entries.
            ConfigItemProperty toAdd = new ConfigItemProperty(change.getProperty(), change.isVisible(), change.isEditable(), change.isUseLimitedValues(), change.getLimitedValues(), change.getOrder(), change.isVisibleInSearch());
            // A TreeSet decides equality by its ordering, and add leaves an existing equal element
            // in place. Removing first lets the stored version win. If ConfigItemProperty's
            // ordering treats this entry as equal to a default, the default is replaced; otherwise
            // the entry is simply added alongside the defaults.
            set.remove(toAdd);//need to remove in order to replace
            set.add(toAdd);
        }

        // The merged set, defaults plus stored overrides, replaces the default set on the result.
        config.setConfigItemProperties(set);

        return config;
    }

    /**
     * Flattens each section into string rows, converts the item properties into item-change rows,
     * and only then opens a transaction to write them. Every section getter must return non-null,
     * and every enum getter must as well, because each is dereferenced. A PricerDBException while
     * writing is logged and rethrown as IllegalStateException. Other runtime exceptions pass
     * through unwrapped, but endTransaction still runs.
     */
    @Override
    public void updatePDAConfig(RemotePDAConfig config) {
        //for DB
        PDAConfigurationDAO pdaConfigDAO = new PDAConfigurationDAO();
        PDAItemChangeDAO pdaItemChangeDAO = new PDAItemChangeDAO();
        // The sections are read once and turned into rows below. All of this happens before any
        // database access, so a missing section fails before a transaction is opened.
        RemotePDAConfig.ConfigSystem cs = config.getConfigSystem();
        RemotePDAConfig.ConfigMenu cm = config.getConfigMenu();
        RemotePDAConfig.ConfigHome ch = config.getConfigHome();
        RemotePDAConfig.ConfigLink cl = config.getConfigLink();
        RemotePDAConfig.ConfigPresentation cp = config.getConfigPresentation();
        RemotePDAConfig.ConfigPrint cpr = config.getConfigPrint();
        ConfigSearch cse = config.getConfigSearch();
        ConfigFingerprint cf = config.getConfigFingerprint();
        ConfigUserPosition cup = config.getConfigUserPosition();
        // One row per setting, and the keys must match the case labels in getPDAConfig exactly, or
        // the value is lost on the next read.
        List<PDAConfiguration> dbList = new ArrayList<PDAConfiguration>();
        dbList.add(new PDAConfiguration("SYSTEM_LANGUAGE", cs.getLanguage()));
        dbList.add(new PDAConfiguration("SYSTEM_THEME", cs.getTheme()));
        // Boolean.valueOf(...).toString() gives exactly "true" or "false", which the read side
        // turns back into the same boolean with its case-insensitive check.
        dbList.add(new PDAConfiguration("SYSTEM_LOGIN_NEEDED", Boolean.valueOf(cs.isLoginNeeded()).toString()));
        // Stored in decimal form, for example 15000 becomes "15000", which Integer.valueOf parses
        // back on read.
        dbList.add(new PDAConfiguration("SYSTEM_TIMEOUT_DURATION", Integer.valueOf(cs.getTimeoutDuration()).toString()));
        dbList.add(new PDAConfiguration("MENU_SHOW_REFRESH", Boolean.valueOf(cm.isShowRefresh()).toString()));
        dbList.add(new PDAConfiguration("MENU_SHOW_CLOSE", Boolean.valueOf(cm.isShowClose()).toString()));
        dbList.add(new PDAConfiguration("MENU_SHOW_HOME", Boolean.valueOf(cm.isShowHome()).toString()));
        // Enum settings are stored through toString and read back through valueOf, so this getter
        // must not return null.
        dbList.add(new PDAConfiguration("MENU_LOGO_MODE", cm.getLogoMode().toString()));
        dbList.add(new PDAConfiguration("MENU_CUSTOM_LOGO_ID", Integer.valueOf(cm.getCustomLogoId()).toString()));
        dbList.add(new PDAConfiguration("HOME_SHOW_LINK", Boolean.valueOf(ch.isShowLink()).toString()));
        dbList.add(new PDAConfiguration("HOME_SHOW_UNLINK", Boolean.valueOf(ch.isShowUnlink()).toString()));
        dbList.add(new PDAConfiguration("HOME_SHOW_PRINT", Boolean.valueOf(ch.isShowPrint()).toString()));
        dbList.add(new PDAConfiguration("HOME_SHOW_PRESENTATION", Boolean.valueOf(ch.isShowPresentation()).toString()));
        dbList.add(new PDAConfiguration("HOME_SHOW_ITEM_INFORMATION", Boolean.valueOf(ch.isShowItemInformation()).toString()));
        dbList.add(new PDAConfiguration("HOME_SHOW_SEARCH", Boolean.valueOf(ch.isShowSearch()).toString()));
        dbList.add(new PDAConfiguration("HOME_SHOW_QUICK_SEARCH", Boolean.valueOf(ch.isShowQuickSearch()).toString()));
        dbList.add(new PDAConfiguration("HOME_SHOW_STATUS", Boolean.valueOf(ch.isShowStatus()).toString()));
        dbList.add(new PDAConfiguration("HOME_SHOW_POSTER", Boolean.valueOf(ch.isShowPoster()).toString()));
        dbList.add(new PDAConfiguration("HOME_SHOW_PICK_LIST", Boolean.valueOf(ch.isShowPickList()).toString()));
        dbList.add(new PDAConfiguration("HOME_SHOW_TASK_TO_LIGHT", Boolean.valueOf(ch.isShowTaskToLight()).toString()));
        dbList.add(new PDAConfiguration("HOME_SHOW_FINGERPRINT", Boolean.valueOf(ch.isShowFingerprint()).toString()));
        dbList.add(new PDAConfiguration("HOME_SHOW_ICONS_ONLY", Boolean.valueOf(ch.isShowIconsOnly()).toString()));
        dbList.add(new PDAConfiguration("LINK_PLAY_LINK_SUCCESS_SOUND", Boolean.valueOf(cl.isPlayLinkSuccessSound()).toString()));
        dbList.add(new PDAConfiguration("LINK_PLAY_LINK_FAILURE_SOUND", Boolean.valueOf(cl.isPlayLinkFailureSound()).toString()));
        dbList.add(new PDAConfiguration("LINK_SHOW_DEPARTMENT_SELECTION", Boolean.valueOf(cl.isShowLinkDepartmentSelection()).toString()));
        dbList.add(new PDAConfiguration("LINK_SHOW_LOCATION_SELECTION", Boolean.valueOf(cl.isShowLocationSelection()).toString()));
        dbList.add(new PDAConfiguration("LINK_GEO_LINK_MODE", cl.getGeoLinkMode().toString()));
        dbList.add(new PDAConfiguration("PRESENTATION_PROPERTY_MODE", cp.getPropertyMode().toString()));
        // Free-text values are stored as given and copied back unchanged on read.
        dbList.add(new PDAConfiguration("PRESENTATION_PROPERTY", cp.getProperty()));
        dbList.add(new PDAConfiguration("PRESENTATION_LIMITED_VALUES", cp.getLimitedValues()));
        dbList.add(new PDAConfiguration("PRINT_SHOW_PDA_LISTS_ONLY", Boolean.valueOf(cpr.isShowPDAListsOnly()).toString()));
        dbList.add(new PDAConfiguration("PRINT_SHOW_PRINTER_GROUPS", Boolean.valueOf(cpr.isShowPrinterGroups()).toString()));
        dbList.add(new PDAConfiguration("SEARCH_SHOW_FLASH_LOCATOR", Boolean.valueOf(cse.isShowFlashProductLocator()).toString()));
        dbList.add(new PDAConfiguration("SEARCH_SHOW_FLASH_DURATION", Boolean.valueOf(cse.isShowFlashDuration()).toString()));
        dbList.add(new PDAConfiguration("SEARCH_DEFAULT_FLASH_DURATION", Integer.valueOf(cse.getDefaultFlashDuration()).toString()));
        dbList.add(new PDAConfiguration("FINGERPRINT_ICON_RADIUS", Integer.valueOf(cf.getFingerprintIconRadius()).toString()));
        dbList.add(new PDAConfiguration("FINGERPRINT_ENABLE_ADD", Boolean.valueOf(cf.isEnableFingerprintAdd()).toString()));
        dbList.add(new PDAConfiguration("FINGERPRINT_ENABLE_UPDATE", Boolean.valueOf(cf.isEnableFingerprintUpdate()).toString()));
        dbList.add(new PDAConfiguration("FINGERPRINT_ENABLE_REMOVE", Boolean.valueOf(cf.isEnableFingerprintRemove()).toString()));
        dbList.add(new PDAConfiguration("FINGERPRINT_ENABLE_MEASURE", Boolean.valueOf(cf.isEnableFingerprintMeasure()).toString()));
        dbList.add(new PDAConfiguration("FINGERPRINT_DEFAULT_MODE", cf.getDefaultFingerprintMode().toString()));
        dbList.add(new PDAConfiguration("USER_POSITION_POLESTAR_ENABLED", Boolean.valueOf(cup.isPolestarEnabled()).toString()));
        // Stored as a plain setting row like any other string value.
        dbList.add(new PDAConfiguration("USER_POSITION_POLESTAR_API_KEY", cup.getPolestarApiKey()));
        dbList.add(new PDAConfiguration("USER_POSITION_CHOSEN_TRANSFORMATION", cup.getChosenTransformationName()));
        dbList.add(new PDAConfiguration("USER_POSITION_DEMO_MODE_ENABLED", Boolean.valueOf(cup.isDemoModeEnabled()).toString()));

        //build item changes from the config's item properties
        List<PDAItemChange> changeList = new ArrayList<>();
        // The rows are built from the set in its own iteration order, before the transaction, so a
        // conversion failure leaves the database untouched.
        Iterator<ConfigItemProperty> iterator = config.getConfigItemProperties().iterator();

        while (iterator.hasNext()) {
            ConfigItemProperty change = iterator.next();
            PDAItemChange pdaItemChange = new PDAItemChange(change.getProperty(), change.isVisible(), change.isEditable(), change.isUseLimitedValues(), change.getLimitedValues(), change.getOrder(), change.isVisibleInSearch());
            changeList.add(pdaItemChange);
        }

        // The transaction is requested inside the try, so the finally block ends it on every path
        // once the try is entered.
        try {
            //Persist the config
            requireTransaction();
            // Order inside the transaction: merge every setting row first, then delete all stored
            // item changes, then write the new ones. Deleting everything first gives replace
            // semantics, so an item property absent from the given config has no row afterwards
            // and falls back to its default, if any, on the next read.
            for (PDAConfiguration conf : dbList) {
                pdaConfigDAO.merge(conf);
            }

            //remove all existing PDAItemChanges
            for (PDAItemChange i : pdaItemChangeDAO.getAll())
                pdaItemChangeDAO.remove(i);

            //persist the items
            for (PDAItemChange i : changeList)
                pdaItemChangeDAO.merge(i);

        } catch (PricerDBException e) {
            // The PricerDBException is logged and passed on to the caller wrapped in an unchecked
            // exception, so the caller can tell that the update did not happen.
            log.warn("W70225 : Error while updating pda configuration");
            // The original exception is kept as the cause. The logged warning carries only the
            // message text.
            throw new IllegalStateException("Error while updating pda configuration", e);
        } finally {
            // Runs after success and after failure alike, including the IllegalStateException
            // thrown just above.
            endTransaction();
        }
    }


    /**
     * Builds new section objects and a new set on every call. Because getPDAConfig edits the
     * result in place, this keeps each read's overrides out of the next read's defaults. With no
     * stored rows at all, getPDAConfig returns exactly these values.
     */
    private RemotePDAConfig getDefaultPDAConfig() {
        RemotePDAConfig config = new RemotePDAConfig();
        // The constructors take their values by position, so each argument's meaning follows the
        // parameter order of the matching RemotePDAConfig section.
        config.setConfigSystem(new ConfigSystem("en", "default", false, 15000));
        config.setConfigMenu(new ConfigMenu(true, true, true, ConfigMenu.LogoMode.DEFAULT, 0));
        config.setConfigHome(new ConfigHome(true, true, true, true, true, false, true, true, true, false, false, false, false));
        config.setConfigLink(new ConfigLink(false, false, true, false, ConfigLink.GeoLinkMode.NO_POSITION));
        config.setConfigPresentation(new ConfigPresentation(ConfigPresentation.PropertyMode.ITEM, "ITEMIPF", "NORMAL|DISCOUNT"));
        config.setConfigPrint(new ConfigPrint(true, false));
        config.setConfigSearch(new ConfigSearch(false, true, 300));
        config.setConfigFingerprint(new ConfigFingerprint(10, true, true, true, false, ConfigFingerprint.FingerprintMode.ADD));
        config.setConfigUserPosition(new ConfigUserPosition(false, "", "", false));

        // Default item properties, numbered 0 to 6 by their order value. Stored item changes are
        // matched against these entries through the TreeSet ordering in getPDAConfig.
        TreeSet<ConfigItemProperty> set = new TreeSet<ConfigItemProperty>();
        set.add(new ConfigItemProperty("PACKAGE_SIZE", true, true, false, "", 0, true));
        // The one default entry whose use-limited-values flag is true, with its allowed values
        // listed as a pipe-separated string.
        set.add(new ConfigItemProperty("ITEMDPTIDREF", true, true, true, "Fruit|Dairy|Frozen Goods|Electronics", 1, true));
        set.add(new ConfigItemProperty("ITEM_NAME", true, false, false, "", 2, true));
        set.add(new ConfigItemProperty("PRICE", true, false, false, "", 3, true));
        set.add(new ConfigItemProperty("UNIT_PRICE", true, false, false, "", 4, true));
        set.add(new ConfigItemProperty("ITEMIPF", true, true, false, "", 5, true));
        set.add(new ConfigItemProperty("SUPPLIER", true, false, false, "", 6, true));

        // The defaults get a TreeSet here, so getPDAConfig can copy it into another TreeSet with
        // the same natural ordering.
        config.setConfigItemProperties(set);

        return config;
    }

    /**
     * Returns the string captured when the instance was created, with no further lookup.
     */
    @Override
    public String getCacheVersion() {
        // Never recomputed, so a different version only shows up after a new service instance is
        // created.
        return this.cacheVersion;
    }

}

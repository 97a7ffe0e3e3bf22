/*
 * Loads the ESL driver and font archives from the file source, builds a map from ESL type to
 * device capabilities, and answers capability and feature queries from that map. initialize must
 * run before any lookup. It reads the required signer name, loads fonts, then loads drivers;
 * drivers come after fonts because device files are parsed against the fonts map. getFiles picks
 * the newest archive per device type and records its version in driverVersions, which
 * getEslDriverFile later uses to rebuild archive names. A final pass in loadDrivers remaps some
 * types and makes the compatible-type lists symmetric across all loaded drivers.
 */
package se.tortevio.esl.driver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.xml.sax.SAXException;

import se.tortevio.basesupport.file.FileSource;
import se.tortevio.basesupport.file.ServerFileSource;
import se.tortevio.basesupport.pojo.error.ConfigurationLoadException;
import se.tortevio.basesupport.pojo.file.FileContentWrapper;
import se.tortevio.basesupport.pojo.file.FileType;
import se.tortevio.basesupport.pojo.file.FileWrapper;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.commons.version.JarVersionParser;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.esltype.JsonEslDriverType;
import se.tortevio.esl.type.AbstractDeviceCapabilityReader;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.esl.type.EslFirmwareVersion;
import se.tortevio.pricerlabel.driver.BooleanField;
import se.tortevio.pricerlabel.driver.DeviceField;
import se.tortevio.pricerlabel.driver.DeviceFile;
import se.tortevio.pricerlabel.driver.JsonDeviceFile;
import se.tortevio.pricerlabel.driver.SegmentFieldName;
import se.tortevio.pricerlabel.service.PricerLabelPersistentPropertiesService;

@Service("ServerDeviceCapabilityReader")
public class ServerDeviceCapabilityReader extends AbstractDeviceCapabilityReader {
    private static final Logger log = LogManager.getLogger(ServerDeviceCapabilityReader.class);
    /**
     * Matches firmware entry names. Group 2 is a decimal version and group 3 is read as
     * hexadecimal in getFirmwareVersion. For example, "0000-7_v0100_upgrade.b64" gives version 7
     * and 0x100 = 256 pages. Group 1 is matched but never read.
     */
    private static final Pattern firmwareFilePattern = Pattern.compile("(\\d{4})-(\\d{1,2})_v(\\d{3,4})_upgrade\\.b64");
    /**
     * Key of the default driver inside each hardware-revision map. Extension drivers are keyed by
     * the numeric suffix of their JSON entry name instead.
     */
    public static final byte DEFAULT_DRIVER_HW_REV = -1;
    /**
     * Filled only by loadDrivers, so every lookup before initialize finds nothing;
     * getAllDeviceCapabilities exposes its live values view.
     */
    private final Map<Integer,DeviceCapabilities> deviceMap = new HashMap<>();
    /**
     * Device-type prefix mapped to the version text of the newest archive. Every getFiles call
     * writes to it, for driver and font archives alike.
     */
    private final Map<String, String> driverVersions = new HashMap<>();
    /**
     * Font name, which is the XML entry name without its extension, mapped to the parsed font. It
     * is handed to the device file deserializer, so it must be filled before drivers load.
     */
    private final Map<String,SegmentFont> fonts = new HashMap<>();
    private final FileSource fs;
    private final SystemParameterInternal sp;
    private final PricerLabelPersistentPropertiesService pps;
    /**
     * Required subject-name parts, separated by a comma and a space; the value "nocert" makes
     * verifyDriver accept every archive.
     */
    private String certificateDN;

    @Autowired
    public ServerDeviceCapabilityReader(FileSource fs, SystemParameterInternal sp, PricerLabelPersistentPropertiesService pps) {
        this.fs = fs;
        this.sp = sp;
        this.pps = pps;
    }

    /**
     * certificateDN must be set before loadFonts, because both loaders call verifyDriver. Only
     * IOException is wrapped as IllegalArgumentException; other runtime failures from loading
     * propagate as they are.
     */
    public void initialize() throws IllegalArgumentException {
        certificateDN = sp.getString(SystemParameters.DRIVER_SIGNATURE_DN);

        try {
            loadFonts();
            loadDrivers();
        } catch (IOException e) {
            throw new IllegalArgumentException("EslTypes inconsistent with DeviceFileG3 implementations",e);
        }
    }

    /**
     * Builds one hardware-revision map per accepted driver archive. The archive is verified
     * through the file source, then reopened by name from the ESL drivers folder. "NNNN.json" is
     * the default driver and gets revision -1; "NNNN-R.json" is an extension with revision R.
     * Other JSON names are ignored, and a later entry with the same revision replaces an earlier
     * one. If R does not fit in a byte, for example "1234-300.json", Byte.valueOf throws outside
     * the IOException catch, and the outer catch drops the whole archive.
     */
    private List<Map<Byte, EslDriverType>> getDrivers() {
        List<Map<Byte,EslDriverType>> result = new ArrayList<>();
        Collection<FileWrapper> driverFiles = getFiles(FileType.EslDriver);
        EslDriverDeserializer deserializer = new EslDriverDeserializer(sp.getBoolean(SystemParameters.Z_IS_FIRST));

        for (FileWrapper f : driverFiles) {
            try {
                FileContentWrapper fcw = fs.getFile(f);
                if (verifyDriver(fcw)) {
                    Map<Byte,EslDriverType> hwRevMap = new HashMap<>();

                    try (ZipFile zip = new ZipFile(R3ServerFileUtil.R3Folder.ESL_DRIVERS.getFolder() + File.separator + fcw.getName())) {
                        zip.stream().filter(zipEntry -> !zipEntry.isDirectory()).filter(zipEntry -> zipEntry.getName().matches(".*json"))
                            .forEach(zipEntry -> {
                                String name = zipEntry.getName();
                                if (name.matches("\\d{4}\\.json")) {
                                    try {
                                        EslDriverType d = deserializer.getDriver(zip.getInputStream(zipEntry));
                                        d.setHwRevision(DEFAULT_DRIVER_HW_REV);
                                        hwRevMap.put(d.getHwRevision(), d);
                                    } catch (IOException e) {
                                        log.error("L46237 : Could not load default esl driver '{}' from file '{}'", name, f.getName());
                                    }
                                } else if (name.matches("\\d{4}-\\d*\\.json")) {
                                    try {
                                        EslDriverType d = deserializer.getDriver(zip.getInputStream(zipEntry));
                                        // Takes the text between the first hyphen and the next
                                        // dot, so "1234-12.json" yields "12".
                                        final String hwrev = StringUtils.substringBetween(name, "-", ".");
                                        d.setHwRevision(Byte.valueOf(hwrev));
                                        hwRevMap.put(d.getHwRevision(), d);
                                    } catch (IOException e) {
                                        log.debug("L46240 : Could not load esl driver extension '{}' from file '{}'", name, f.getName());
                                    }
                                }
                            });
                    }

                    // An archive with only extension drivers is logged and contributes nothing,
                    // because continue skips result.add.
                    if (!hwRevMap.containsKey(DEFAULT_DRIVER_HW_REV)) {
                        log.error("E46241 : Found no default driver in driver file '{}'", fcw.getName());
                        continue;
                    }

                    // Only extension drivers are touched. Each inherits attributes from the
                    // default and then has its blanks filled from it, while the default driver
                    // stays as loaded.
                    hwRevMap.values().stream().filter(dT -> dT.getHwRevision() != DEFAULT_DRIVER_HW_REV).forEach(dT -> {
                        dT.inheritAttributesFromDefaultDriver(hwRevMap.get(DEFAULT_DRIVER_HW_REV));
                        dT.updateBlanksWithDefaultValues(hwRevMap.get(DEFAULT_DRIVER_HW_REV));
                    });
                    result.add(hwRevMap);
                }
            } catch (Exception e) {
                log.error("E52114 : Could not load esl driver: " + f.getName(), e);
            }
        }
        return result;
    }

    /**
     * File names are split on hyphens: the first part is the device type and the second is the
     * version with its extension. For example, "1234-2.1.0.esl" (2001000) and "1234-2.10.0.esl"
     * (2010000) keep the second. Because the comparison is strict, the first file listed wins a
     * tie. A name without a hyphen, or with a non-numeric version, is logged and skipped.
     */
    private Collection<FileWrapper> getFiles(FileType fileType) {
        List<FileWrapper> files = fs.getFileMetadataList(fileType,null);
        Map<String, FileWrapper> finalMap = new HashMap<>();
        Map<String, Integer> latestVersionMap = new HashMap<>();
        for (FileWrapper file:files) {
            try {
                String[] nameDev = file.getName().split("-");
                String deviceType = nameDev[0];
                int version = getVersionInt(nameDev[1]);
                Integer latestVersion = latestVersionMap.get(deviceType);
                if (latestVersion == null || version > latestVersion) {
                    latestVersionMap.put(deviceType, version);
                    // Stores the version without the extension, cut at the last dot, so that
                    // getEslDriverFile can rebuild "type-version.esl".
                    driverVersions.put(deviceType, nameDev[1].substring(0,nameDev[1].lastIndexOf('.')));
                    finalMap.put(deviceType, file);
                }
            } catch (Exception e) {
                log.error("E52115 : Could not load esl driver: " + file.getName(), e);
            }
        }

        return finalMap.values();
    }

    /**
     * Computes major*1000000 + minor*1000 + patch from the first three dot-separated parts, so
     * "3.2.15" gives 3002015 and a trailing ".esl" is ignored. The order is correct only while
     * minor and patch stay below 1000. Fewer than three parts throws
     * ArrayIndexOutOfBoundsException rather than the declared exception.
     */
    private int getVersionInt(String version) throws NumberFormatException{
        String[] versions = version.split("\\.");
        return Integer.parseInt(versions[0]) * 1000000 +
                Integer.parseInt(versions[1]) * 1000 +
                Integer.parseInt(versions[2]);
    }

    public List<File> getUpgradedDriversAndFonts() {
        // Takes the first version reported by JarVersionParser, cuts it at the first hyphen and
        // drops its first character. For example, "r5.1.2-7" becomes "5.1.2", which gives 5001002.
        int label3Version = getVersionInt(JarVersionParser.getVersions().get(0).getVersion().split("-")[0].substring(1));
        Collection<FileWrapper> esldriverFiles = getFiles(FileType.EslDriver);
        List<File> driverFiles = new ArrayList<>(getUpgradedFiles(label3Version, esldriverFiles));
        Collection<FileWrapper> eslFontFiles = getFiles(FileType.EslFont);
        driverFiles.addAll(getUpgradedFiles(label3Version, eslFontFiles));
        return driverFiles;
    }

    /**
     * Keeps every file whose version differs from label3Version, whether newer or older, and
     * resolves each one to its filesystem file.
     */
    protected List<File> getUpgradedFiles(int label3Version, Collection<FileWrapper> files) {
        List<File> driverFiles = new ArrayList<>();
        files.forEach(file -> {
            String[] nameVersion = file.getName().split("-");
            int driverVersion = getVersionInt(nameVersion[1]);
            if (driverVersion != label3Version) {
                driverFiles.add(ServerFileSource.getFilesystemFile(file));
            }
        });
        return driverFiles;
    }

    /**
     * Accepts an archive only if every entry outside META-INF has signers, and a certificate in
     * the first signer's path carries all the parts of certificateDN. Any exception while opening
     * or reading the archive is logged and returns false.
     */
    private boolean verifyDriver(FileContentWrapper fcw) {
        if (("nocert").equals(certificateDN)) {
            return true;
        }

        try {
            File file = ServerFileSource.getFilesystemFile(fcw);
            try (JarFile jarfile = new JarFile(file)) {
                Enumeration<JarEntry> jarEnumeration = jarfile.entries();
                while (jarEnumeration.hasMoreElements()) {
                    JarEntry je = jarEnumeration.nextElement();
                    if (!je.getName().startsWith("META-INF/")) {
                        // Each entry is read to its end because JarFile attaches verified code
                        // signers to an entry only after its stream is fully consumed; skipping
                        // this would leave getCodeSigners null.
                        IOUtils.copy(jarfile.getInputStream(je), new ByteArrayOutputStream());
                        CodeSigner[] codeSigners = je.getCodeSigners();
                        if (codeSigners == null) {
                            log.error("E52116 : The driver is not signed or signature is invalid: " + fcw.getName());
                            return false;
                        }
                        boolean correctsignature = false;
                        // Verify that a certificate of the first signer contains all parts of the required driver signature name
                        for (Certificate cert : codeSigners[0].getSignerCertPath().getCertificates()) {
                            String currentName = ((X509Certificate) cert).getSubjectDN().getName();
                            // Splitting on a comma followed by whitespace turns "CN=a, O=b" into
                            // {"CN=a", "O=b"}. Part order does not matter, and the certificate may
                            // have extra parts.
                            Set<String> certparts = new HashSet<>(Arrays.asList(currentName.split(",\\s")));
                            if (certparts.containsAll(new HashSet<>(Arrays.asList(certificateDN.split(",\\s"))))) {
                                correctsignature = true;
                                break;
                            }
                        }
                        if (!correctsignature) {
                            log.error("E52117 : The driver is not signed by Examplecorp: " + fcw.getName());
                            return false;
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            log.error("E52118 : Could not load esl driver: " + fcw.getName());
            if (log.isDebugEnabled()) {
                log.debug("L52119 : Could not load esl driver: {}", fcw.getName(), e);
            }
        }
        return false;
    }

    /**
     * Like getXmlBytes, this reads the entry "<type>.png" from the type's archive. The result is
     * null when there is no archive and an empty array when the entry is missing.
     */
    private byte[] getImageBytes(int devType) throws IOException {
        return getFileAsBytes(devType, devType + ".png");
    }

    private byte[] getXmlBytes(int devType) throws IOException {
        return getFileAsBytes(devType, devType + ".xml");
    }

    /**
     * Scans the whole archive and base64-decodes every entry whose name matches
     * firmwareFilePattern. A later entry with the same version replaces an earlier one. Without an
     * archive, the map comes back empty.
     */
    private Map<EslFirmwareVersion,byte[]> getFirmwares(int devType) throws IOException {
        Map<EslFirmwareVersion,byte[]> firmwares = new HashMap<>();

        FileContentWrapper eslDriverFile = getEslDriverFile(devType);
        if(eslDriverFile != null){
            try(ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(eslDriverFile.getData()))){
                ZipEntry ze;
                while((ze = zis.getNextEntry()) != null ){
                    String name = ze.getName();
                    Matcher matcher = firmwareFilePattern.matcher(name);
                    if(matcher.matches()){
                        EslFirmwareVersion firmwareVersion = getFirmwareVersion(matcher);
                        try(ByteArrayOutputStream fw_baos = new ByteArrayOutputStream()){
                            // The entry is copied as text through a reader into the byte stream,
                            // and the resulting bytes are then decoded as base64.
                            IOUtils.copy(new InputStreamReader(zis),fw_baos);
                            byte[] base64EncodedFirmware = fw_baos.toByteArray();
                            byte[] decodedFirmware = Base64.decodeBase64(base64EncodedFirmware);
                            firmwares.put(firmwareVersion,decodedFirmware);
                        }
                    }
                }
            }
        }
        return firmwares;
    }

    private EslFirmwareVersion getFirmwareVersion(Matcher matcher) {
        short pages = Short.parseShort(matcher.group(3),16);
        byte version = Byte.parseByte(matcher.group(2),10);

        return new EslFirmwareVersion(pages, version);
    }

    /**
     * Returns null when the driver names no device file. A null from getFileAsBytes means the type
     * has no archive and raises ConfigurationLoadException. A missing "<name>.json" entry instead
     * passes an empty stream to the deserializer.
     */
    private DeviceFile getDeviceFile(int deviceType, String fileName) throws IOException {
        if (fileName == null || fileName.length() == 0){
            return null;
        }
        byte[] jsonBytes = getFileAsBytes(deviceType, fileName+".json");
        if (jsonBytes == null) {
            throw new ConfigurationLoadException("Unable to get device file for: " + deviceType + "-" + fileName);
        }
        InputStream input = new ByteArrayInputStream(jsonBytes);
        return new JsonDeviceFile(deviceType + "-" + fileName, new EslDeviceFileDeserializer().loadDeviceFile(input, fonts), fonts);
    }

    /**
     * Walks the zip entries in order and copies only the first entry whose name equals locator
     * exactly, then stops.
     */
    private byte[] getFileAsBytes(int deviceType, String locator) throws IOException {
        FileContentWrapper fcw = getEslDriverFile(deviceType);
        if (fcw == null) {
            return null;
        }

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(fcw.getData()))) {
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {
                    if (ze.getName().equals(locator)) {
                        IOUtils.copy(zis, baos);
                        break;
                    }
                }
            }
            return baos.toByteArray();
        }
    }

    /**
     * Needs getFiles to have recorded a version for this type. For example, type 1234 with version
     * 2.10.0 is looked up as "1234-2.10.0.esl".
     */
    private FileContentWrapper getEslDriverFile(int deviceType) {
        return fs.getFile(FileType.EslDriver, deviceType + "-" + driverVersions.get(Integer.toString(deviceType)) + ".esl");
    }

    /**
     * Type 0 gets a freshly built broadcast capability on each call instead of a map entry. Any
     * other type absent from deviceMap throws UnknownDeviceType.
     */
    @Override
    public DeviceCapabilities getDeviceCapabilities(int eslType){
        if (eslType == 0) {
            return getBroadCastDeviceCapabilities();
        }
        DeviceCapabilities capabilities = deviceMap.get(eslType);
        if (capabilities == null) {
            throw new UnknownDeviceType(eslType);
        }
        return capabilities;
    }

    /**
     * The broadcast driver is hidden from the client and has no features. The field list, image,
     * XML, device file and firmware are all null.
     */
    private DeviceCapabilities getBroadCastDeviceCapabilities() {
        JsonEslDriverType broadCastDriver = new JsonEslDriverType();
        broadCastDriver.setFeatures(new HashMap<>());
        broadCastDriver.setHideInClient(true);
        broadCastDriver.setName("BroadCastDriver");
        broadCastDriver.setType(0);
        return new DeviceCapabilities(broadCastDriver, null, null, null, null, null);
    }

    public Collection<DeviceCapabilities> getAllDeviceCapabilities(){
        return deviceMap.values();
    }

    /**
     * Copies into a new list only the capabilities whose default driver has a SEGMENT or DM
     * display.
     */
    public Collection<DeviceCapabilities> getAllDeviceCapabilitiesForClientConfiguration() {
        Collection<DeviceCapabilities> values = new ArrayList<>();
        Collection<DeviceCapabilities> allCapabilities = deviceMap.values();
        for (DeviceCapabilities current : allCapabilities){
            EslDisplayType eslDisplayType = current.getDefaultDriver().getDisplayType();
            if (eslDisplayType == EslDisplayType.SEGMENT||eslDisplayType == EslDisplayType.DM){
                values.add(current);
            }
        }
        return values;
    }

    @Override
    public boolean isDeviceTypeSupported(ValidESLBarcode barcode) {
        // Type 0 is never stored in deviceMap, so this returns false for it, even though
        // getDeviceCapabilities(0) succeeds.
        return deviceMap.containsKey(barcode.getPLTypeId());
    }

    /**
     * Each newest font archive that passes verification contributes only its first ".xml" entry.
     * The loop breaks after that entry, so later XML entries in the same archive are ignored.
     */
    private void loadFonts() throws IOException {
        Collection<FileWrapper> files = getFiles(FileType.EslFont);
        for (FileWrapper file : files) {
            FileContentWrapper fcw = fs.getFile(file);
            if (verifyDriver(fcw)) {
                ByteArrayInputStream bais = new ByteArrayInputStream(fcw.getData());
                try (ZipInputStream zis = new ZipInputStream(bais)) {
                    ZipEntry entry;
                    while ((entry = zis.getNextEntry()) != null) {
                        String name = entry.getName();
                        if (name.endsWith(".xml")) {
                            loadFont(name.substring(0, name.lastIndexOf('.')), zis);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * A parse failure is logged and the font is simply left out of fonts. A repeated key replaces
     * the earlier font.
     */
    private void loadFont(String key, InputStream is) {
        try {
            CharacterInfoXMLReader reader = new CharacterInfoXMLReader();
            Map<Character, CharacterInfo> charInfo = reader.loadCharInfoFromXMLFile(is);
            fonts.put(key, new SegmentFont(charInfo));
        } catch (ParserConfigurationException e){
            log.error("E70127 : loadCharInfoFromXMLFile failed", e);
        } catch (IOException e) {
            log.error("E70128 : loadCharInfoFromXMLFile failed", e);
        } catch (SAXException e){
            log.error("E70129 : loadCharInfoFromXMLFile failed", e);
        }
    }

    /**
     * Drivers with the WARP feature are skipped unless UPDATE_SUCCESS_ALLOW_WARP is set. For
     * SEGMENT displays, each device field becomes a boolean capability or a string capability of
     * unbounded length; other display types get an empty field list. When two archives define the
     * same type, the last one processed wins.
     */
    private void loadDrivers() throws IllegalArgumentException, IOException {
        boolean updateAllowWarp = sp.getBoolean(SystemParameters.UPDATE_SUCCESS_ALLOW_WARP);
        for (Map<Byte, EslDriverType> driver : getDrivers()) {
            EslDriverType ed = driver.get(DEFAULT_DRIVER_HW_REV);
            if (updateAllowWarp || !ed.hasFeature(EslFeature.WARP, null)) {
                List<FieldProperties> fieldProperties = new ArrayList<>();
                DeviceFile deviceFile = getDeviceFile(ed.getType(), ed.getDeviceFileName());
                if (ed.getDisplayType() == EslDisplayType.SEGMENT) {
                    Collection<DeviceField> allDeviceFields = deviceFile.getAllDeviceFields().values();
                    for (DeviceField deviceField: allDeviceFields) {
                        SegmentFieldName fieldName = deviceField.getName();
                        if (fieldName == null){
                            throw new IllegalArgumentException("DeviceFile " + deviceFile.getClass() + " refers to a field name not defined in FieldName: " + deviceField.getName());
                        }
                        if (deviceField instanceof BooleanField){
                            fieldProperties.add(new BooleanFieldCapabilities(fieldName));
                        } else {
                            fieldProperties.add(new StringFieldCapabilities(fieldName, Integer.MAX_VALUE));
                        }
                    }
                }

                // The type's archive is read again for the image, the XML and the firmware, on top
                // of the read already done for the device file.
                DeviceCapabilities capabilities = new DeviceCapabilities(ed, fieldProperties, getImageBytes(ed.getType()), getXmlBytes(ed.getType()), deviceFile, getFirmwares(ed.getType()));
                log.info("I52122 : Adding driver for ESL type: {} Name: {}", capabilities.getDefaultDriver().getType(), capabilities.getDefaultDriver().getName());
                // The extended drivers are every revision except the default -1 entry.
                Map<Byte,EslDriverType> extendedDrivers = driver.entrySet().stream()
                        .filter(eS -> eS.getKey() != DEFAULT_DRIVER_HW_REV)
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                capabilities.setExtendedDrivers(extendedDrivers);
                DeviceCapabilities previousValue = deviceMap.put(ed.getType(), capabilities);
                if (previousValue != null) {
                    log.warn("W65020 : Duplicate ESL type encountered: " + ed.getType() + ". Using the last definition.");
                }
            }
        }
        // With TREAT_ALL_DM110_AS_OLD set, the capability stored under 1320 is retyped to 1275 and
        // put there, replacing any 1275 entry. The capability under 1321 is handled the same way
        // for 1277. When the source type is missing, only warnings are logged.
        if(sp.getBoolean(SystemParameters.TREAT_ALL_DM110_AS_OLD)){
            DeviceCapabilities oldDMPL = deviceMap.get(1320);
            DeviceCapabilities oldDMPL2 = deviceMap.get(1321);

            if(oldDMPL != null){
                ((JsonEslDriverType)oldDMPL.getDefaultDriver()).setType(1275);
                deviceMap.put(1275,oldDMPL);
            }else{
                log.warn("L67176 : SystemParameter TREAT_ALL_DM110_AS_OLD specifies that all 1275 shall be used as DMPL but the old driver" +
                        " (shipped as PLTYPE 1320) was not found. All DM110 will be treated as new ones.");
                if(deviceMap.get(1275) == null){
                    log.warn("L67177 : Driver support for new 1275 not found either.");
                }
            }

            if(oldDMPL2 != null){
                ((JsonEslDriverType)oldDMPL2.getDefaultDriver()).setType(1277);
                deviceMap.put(1277,oldDMPL2);
            }else{
                log.warn("L90196 : SystemParameter TREAT_ALL_DM110_AS_OLD specifies that all 1277 shall be used as DMPL but the old driver" +
                        " (shipped as PLTYPE 1321) was not found. All DM110 will be treated as new ones.");
                if(deviceMap.get(1277) == null){
                    log.warn("L90197 : Driver support for new 1277 not found either.");
                }
            }
        }
        // This runs whether or not the parameter is set, so 1320 and 1321 are never reachable
        // afterwards; only their retyped copies under 1275 and 1277 remain.
        deviceMap.remove(1320);
        deviceMap.remove(1321);
        // Makes compatibility symmetric. A driver with an empty list first lists itself, and each
        // type's set starts as its own list. If A lists B, then A is added to B's set; for
        // example, 10 listing [10,11] and 11 listing [11] gives 11 the set {10,11}. Entries naming
        // types without a loaded driver are logged and ignored.
        Map<Integer,Set<Integer>> compatibleMap = new HashMap<>();
        for (DeviceCapabilities current : deviceMap.values()){
            if (current.getDefaultDriver().getCompatibleTypes().isEmpty()){
                current.getDefaultDriver().getCompatibleTypes().add(current.getDefaultDriver().getType());
            }
            compatibleMap.put(current.getDefaultDriver().getType(), new HashSet<>(current.getDefaultDriver().getCompatibleTypes()));
        }
        for (DeviceCapabilities current : deviceMap.values()){
            for (Integer compatible : current.getDefaultDriver().getCompatibleTypes()) {
                Set<Integer> compatibleSet = compatibleMap.get(compatible);
                if (compatibleSet == null) {
                    log.debug("L52120 : Type " + current.getDefaultDriver().getType() + " has a compatible type with id " + compatible + " that does not have a driver.");
                } else {
                    compatibleSet.add(current.getDefaultDriver().getType());
                }
            }
        }
        // A list whose size differs from its grown set is replaced by the set's contents, sorted
        // ascending; lists of the same size are left as they are.
        for (DeviceCapabilities current : deviceMap.values()){
            Set<Integer> compatibleSet = compatibleMap.get(current.getDefaultDriver().getType());
            if (compatibleSet.size() != current.getDefaultDriver().getCompatibleTypes().size()) {
                current.getDefaultDriver().getCompatibleTypes().clear();
                current.getDefaultDriver().getCompatibleTypes().addAll(compatibleSet);
                Collections.sort(current.getDefaultDriver().getCompatibleTypes());
                log.debug("L52121 : The ESL driver for type " + current.getDefaultDriver().getType() + " has a mismatch in its list of compatible models.");
            }
        }
    }

    /**
     * The hardware revision for the label is fetched on every call through a bean looked up from
     * the application context, not from the injected pps.
     */
    public EslDriverType getExtendedDriver(ValidESLBarcode barcode) {
        byte hwRev = PricerApplicationContextHolder.getBean(PricerLabelPersistentPropertiesService.class).getHardwareRevision(barcode);
        return getDeviceCapabilities(barcode).getDriver(hwRev);
    }

    @Override
    public boolean hasFeature(EslFeature feature, ValidESLBarcode barcode){
        boolean hasFeature = getExtendedDriver(barcode).hasFeature(feature, barcode);

        /* Without a matching extended driver, fall back to the features stored for the label */
        if (!hasFeature){
            byte hwRev = PricerApplicationContextHolder.getBean(PricerLabelPersistentPropertiesService.class).getHardwareRevision(barcode);
            if (hwRev < 0 || !getDeviceCapabilities(barcode).hasExtendedDriver(hwRev)){
                Integer eslFeatures = pps.getEslFeatures(barcode);
                if (eslFeatures != null) {
                    return EslFeature.hasFeature(eslFeatures, feature);
                }
            }
        }
        return hasFeature;
    }
}

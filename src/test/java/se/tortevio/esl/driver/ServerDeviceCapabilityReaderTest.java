/*
 * The reader is given two reflective proxies: a FileSource that lists and reads that folder, and a
 * SystemParameterInternal that answers only the driver signature DN, and every boolean with false.
 * Each test builds a fresh reader, which is initialized before any query. The tests cover a
 * segment driver for type 1234, refusal under a required signature DN, and an unknown type.
 */
package se.tortevio.esl.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import se.tortevio.basesupport.file.FileSource;
import se.tortevio.basesupport.pojo.file.FileContentWrapper;
import se.tortevio.basesupport.pojo.file.FileType;
import se.tortevio.basesupport.pojo.file.FileWrapper;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.pricerlabel.driver.SegmentFieldNameImpl;

/**
 * Loads the driver and font shipped in the server home's drivers folder.
 */
public class ServerDeviceCapabilityReaderTest {

    /**
     * The folder is resolved once, when the class loads, and both proxy methods read from it.
     */
    private static final File DRIVERS = R3ServerFileUtil.R3Folder.ESL_DRIVERS.getFolder();

    /**
     * Lists and reads the files of the drivers folder, as the server's file source does.
     */
    private static final FileSource FILES = (FileSource) Proxy.newProxyInstance(FileSource.class.getClassLoader(),
            new Class<?>[] {FileSource.class}, (proxy, method, args) -> {
                // Only the listing and getFile calls are served; any other FileSource call throws
                // UnsupportedOperationException, so an unexpected use shows up as a failure.
                switch (method.getName()) {
                    case "getFileMetadataList":
                        // EslDriver listings match .esl names and every other file type matches
                        // .fnt; a font request, for example, lists every .fnt file in the folder.
                        String ending = args[0] == FileType.EslDriver ? ".esl" : ".fnt";
                        List<FileWrapper> files = new ArrayList<>();
                        // File.list returns null when the folder does not exist, so listing works
                        // only with the drivers folder present.
                        for (String name : DRIVERS.list()) {
                            if (name.endsWith(ending)) {
                                files.add(new FileWrapper((FileType) args[0], name, "application/zip"));
                            }
                        }
                        return files;
                    case "getFile":
                        // Both getFile forms are answered: a ready FileWrapper, or a file type
                        // plus a name that is wrapped here.
                        FileWrapper wrapper = args.length == 1 ? (FileWrapper) args[0]
                                : new FileWrapper((FileType) args[0], (String) args[1], "application/zip");
                        // The bytes come from read, so a name missing from the folder gives a
                        // wrapper with null content rather than an exception.
                        return new FileContentWrapper(wrapper, null, read(wrapper.getName()));
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            });

    /**
     * Returns null when the name is not a regular file in the drivers folder.
     */
    private static byte[] read(String name) throws IOException {
        File file = new File(DRIVERS, name);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    /**
     * Builds a reader whose required driver signature DN is the given text, and calls initialize
     * before returning it, so every test queries a loaded reader.
     */
    private static ServerDeviceCapabilityReader reader(String signatureDn) {
        SystemParameterInternal sp = (SystemParameterInternal) Proxy.newProxyInstance(SystemParameterInternal.class.getClassLoader(),
                new Class<?>[] {SystemParameterInternal.class}, (proxy, method, args) -> {
                    // Only DRIVER_SIGNATURE_DN is answered for getString, and every getBoolean
                    // returns false.
                    if (method.getName().equals("getString") && args[0] == SystemParameters.DRIVER_SIGNATURE_DN) {
                        return signatureDn;
                    }
                    if (method.getName().equals("getBoolean")) {
                        return false;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        ServerDeviceCapabilityReader reader = new ServerDeviceCapabilityReader(FILES, sp, null);
        reader.initialize();
        return reader;
    }

    @Test
    public void shippedSegmentDriverLoadsWithItsDeviceFileAndFont() throws Exception {
        // nocert is passed as the DN, and the shipped driver loads under it, unlike under the DN
        // of the refusal test.
        DeviceCapabilities capabilities = reader("nocert").getDeviceCapabilities(1234);

        assertEquals(EslDisplayType.SEGMENT, capabilities.getDefaultDriver().getDisplayType());
        // A type that names no compatible types is compatible with itself.
        assertEquals(Arrays.asList(1234), capabilities.getDefaultDriver().getCompatibleTypes());
        // mainprice has four characters in the shipped device file, and '0' lights segments 0 to 5
        // of its first position.
        assertEquals(4, capabilities.getDeviceFile().getAllDeviceFields().get(new SegmentFieldNameImpl("mainprice")).getNoOfChars());
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5),
                capabilities.getDeviceFile().getAllDeviceFields().get(new SegmentFieldNameImpl("mainprice")).getBits("0", capabilities.getDeviceFile()));
    }

    @Test
    public void unsignedDriverIsRefusedWhenASignatureIsRequired() {
        // Under this DN the shipped driver is refused, so no capabilities load at all.
        assertTrue(reader("O=Examplecorp").getAllDeviceCapabilities().isEmpty());
    }

    @Test(expected = UnknownDeviceType.class)
    public void typeWithoutDriverIsUnknown() {
        // Type 4321 has no driver in the folder, so the query throws UnknownDeviceType instead of
        // returning null.
        reader("nocert").getDeviceCapabilities(4321);
    }
}

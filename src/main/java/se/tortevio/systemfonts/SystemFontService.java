/*
 * Contract for installing the fonts packaged in a JAR into the operating system.
 */
package se.tortevio.systemfonts;

import java.util.jar.JarFile;

public interface SystemFontService {

    static final String LINUX_FONTS_DIR = "/usr/share/fonts/truetype/";

    void installFonts(JarFile jarFile);
}

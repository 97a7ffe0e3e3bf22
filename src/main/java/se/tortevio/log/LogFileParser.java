/*
 * Reads and rewrites config/log4j2.xml under the working directory to expose three settings: the
 * Root level, the level of the Logger named HSBS_Logger_Template, and split logging. Split logging
 * is off when an appender named in loggerSet has a DenyAllFilter inside its Filters element, and
 * on otherwise; setLogSettings adds or removes that filter and getLogSettings reads it back. Both
 * parse through getXMLDocument and walk children through elementNodes, which drops text and
 * comment nodes.
 */
package se.tortevio.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import se.tortevio.server.LogSettings;

public class LogFileParser {

	private static final Logger log = LogManager.getLogger(LogFileParser.class);

	private final String[] loggers = { "Infra_Appender" };
	/**
	 * Appender names whose DenyAllFilter is toggled; only these appenders are inspected or
	 * changed.
	 */
	private Set<String> loggerSet = new HashSet<String>(Arrays.asList(loggers));

	/**
	 * Parse the existing log4j and apply new settings and save to file
	 * 
	 * @param logSettings
	 *            New log settings
	 * @return True if the operation was successful
	 */
	public boolean setLogSettings(LogSettings logSettings) {
		Document document = null;
		// Falls back to the current directory if user.dir is unset.
		String propPath = System.getProperty("user.dir", ".");
		boolean result = false;
		try {
			String logFilename = FilenameUtils.separatorsToSystem(propPath + File.separator + "config" + File.separator + "log4j2.xml");
			String tempFilename = FilenameUtils.separatorsToSystem(propPath + File.separator + "config" + File.separator + "log4j2_temp.xml");

			document = getXMLDocument(logFilename);
			// Every Root element gets the level, not only the first.
			for (Element root : elementNodes(document.getElementsByTagName("Root"))) {
				root.setAttribute("level", logSettings.getLevel());
			}
			for (Element logger : elementNodes(document.getElementsByTagName("Logger"))) {
				if ("HSBS_Logger_Template".equals(logger.getAttribute("name"))) {
					logger.setAttribute("level", logSettings.getBsLevel());
				}
			}

			NodeList appendersList = document.getElementsByTagName("Appenders");
			// Zero or several Appenders elements throw here; the outer catch logs it and the
			// method returns false without writing anything.
			if (appendersList.getLength() != 1) {
				throw new IllegalStateException("Cannot parse log file, missing Appenders tag");
			}
			// Only direct children of Appenders are checked, matched by their name attribute.
			for (Element appender : elementNodes(((Element) appendersList.item(0)).getChildNodes())) {
				if (loggerSet.contains(appender.getAttribute("name"))) {
					if (logSettings.isSplitLogging()) {
						// getElementsByTagName searches all descendants; removal happens only when
						// exactly one Filters element is found.
						NodeList filtersList = appender.getElementsByTagName("Filters");
						if (filtersList.getLength() == 1) {
							Node filters = filtersList.item(0);
							// elementNodes copies the live NodeList into a list, so removing a
							// child inside this loop does not skip siblings.
							for (Element filter : elementNodes(filters.getChildNodes())) {
								if ("DenyAllFilter".equals(filter.getTagName())) {
									filters.removeChild(filter);
									// Once no element is left in Filters, the empty Filters
									// element is removed as well.
									if (elementNodes(filters.getChildNodes()).isEmpty()) {
										appender.removeChild(filters);
									}
								}
							}
						}
					} else {
						NodeList filtersList = appender.getElementsByTagName("Filters");
						if (filtersList.getLength() == 0) {
							Element filters = document.createElement("Filters");
							appender.appendChild(filters);
							Element denyAllFilter = document.createElement("DenyAllFilter");
							filters.appendChild(denyAllFilter);
						} else {
							// Only the first Filters element is searched and receives the new
							// DenyAllFilter, so repeated calls do not add duplicates.
							boolean foundDenyAllFilter = elementNodes(filtersList.item(0).getChildNodes()).stream().anyMatch(filter -> "DenyAllFilter".equals(filter.getTagName()));
							if (!foundDenyAllFilter) {
								Element denyAllFilter = document.createElement("DenyAllFilter");
								filtersList.item(0).appendChild(denyAllFilter);
							}
						}
					}
				}
			}

			// Writing to a temp file first leaves log4j2.xml untouched if serialization fails.
			FileOutputStream outStream = new FileOutputStream(tempFilename);
			boolean writeSuccess = false;
			try {
				OutputFormat outFormat = new OutputFormat(document);
				outFormat.setIndenting(true);
				// Uses the platform line separator so the rewritten file has local line endings.
				outFormat.setLineSeparator(System.getProperty("line.separator"));
				XMLSerializer xmlOut = new XMLSerializer(outStream, outFormat);
				xmlOut.serialize(document);
				writeSuccess = true;
				outStream.close();
			} catch (IOException e) {
				log.error("E36324 : Unable to create log4j2 temp file ", e);
			}
			// Rename newly created file
			if (writeSuccess) {
				File origFile = new File(logFilename);
				// If the original cannot be deleted, result stays false and the temp file stays in
				// place; otherwise result is whatever renameTo reports.
				boolean deleted = origFile.delete();
				if (deleted) {
					File renamedFile = new File(tempFilename);
					result = renamedFile.renameTo(origFile);
				} else {
					log.error("E36325 : could not rename log4j2 temp file log4j2.xml ");
				}
			}
			// True only when the temp file was written and has replaced log4j2.xml.
		} catch (Exception e) {
			// Also catches the IllegalStateException above, parse errors and a temp file that
			// cannot be opened, all ending in false.
			log.error("E36836 : Exception: " + e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Fetches the current log settings
	 * 
	 * @return The current log settings
	 */
	public LogSettings getLogSettings() {
		LogSettings logSettings = new LogSettings();
		Document document = null;
		String propPath = System.getProperty("user.dir", ".");
		try {
			String filename = FilenameUtils.separatorsToSystem(propPath + File.separator + "config" + File.separator + "log4j2.xml");
			document = getXMLDocument(filename);
			// With several Root elements the last one's level wins.
			for (Element root : elementNodes(document.getElementsByTagName("Root"))) {
				logSettings.setLevel(root.getAttribute("level"));
			}
			for (Element logger : elementNodes(document.getElementsByTagName("Logger"))) {
				if ("HSBS_Logger_Template".equals(logger.getAttribute("name"))) {
					logSettings.setBsLevel(logger.getAttribute("level"));
				}
			}

			// Stays true when no listed appender exists or none holds a DenyAllFilter in its first
			// Filters element.
			boolean splitLogging = true;
			NodeList appendersList = document.getElementsByTagName("Appenders");
			if (appendersList.getLength() != 1) {
				throw new IllegalStateException("Cannot parse log file, missing Appenders tag");
			}
			for (Element appender : elementNodes(((Element) appendersList.item(0)).getChildNodes())) {
				if (loggerSet.contains(appender.getAttribute("name"))) {
					NodeList filtersList = appender.getElementsByTagName("Filters");
					if (filtersList.getLength() != 0) {
						for (Element filter : elementNodes(filtersList.item(0).getChildNodes())) {
							if ("DenyAllFilter".equals(filter.getTagName())) {
								splitLogging = false;
							}
						}
					}
				}
			}

			logSettings.setSplitLogging(splitLogging);

		} catch (SAXException e) {
			// On a read or parse error the partly filled settings are returned; the unchecked
			// IllegalStateException is not caught here and reaches the caller.
			log.error("E18363 : Unable to parse logsettings", e);
		} catch (IOException e) {
			log.error("E18364 : Unable to parse logsettings", e);
		} catch (ParserConfigurationException e) {
			log.error("E18365 : Unable to parse logsettings", e);
		}

		return logSettings;
	}

	/**
	 * Parse a XML file and return a Document
	 * 
	 * @param fileName
	 *            Name of the file to parse
	 * @return The created document
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	private Document getXMLDocument(String fileName) throws IOException, ParserConfigurationException, SAXException {
		FileInputStream inStream = new FileInputStream(fileName);
		InputSource inSourceStruct = new InputSource(inStream);
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		docBuilderFactory.setValidating(false);
		// Do not resolve external entities or DTDs
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		Document doc = docBuilder.parse(inSourceStruct);
		inStream.close();

		return doc;
	}

	/**
	 * Return a list of element-nodes
	 * 
	 * @param parentList
	 *            A parent NodeList
	 * @return A list with only elements from the parentList
	 */
	private List<Element> elementNodes(NodeList parentList) {
		// Returns a fresh list of only ELEMENT_NODE entries in document order, so callers may
		// change the DOM while iterating it.
		List<Element> elementList = new ArrayList<Element>();
		for (int i = 0; i < parentList.getLength(); i++) {
			if (parentList.item(i).getNodeType() == Element.ELEMENT_NODE) {
				elementList.add((Element) parentList.item(i));
			}
		}
		return elementList;
	}
}

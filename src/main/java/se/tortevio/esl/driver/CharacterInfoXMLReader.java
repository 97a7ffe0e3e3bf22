/*
 * Parses a segment font XML stream into a map from each character to its CharacterInfo. Every
 * character element is read in turn: its char attribute is checked to hold exactly one character,
 * and its segments attribute is split into integers. Any malformed entry stops the whole load with
 * a SAXException.
 */
package se.tortevio.esl.driver;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.input.CloseShieldInputStream;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a segment font: {@code <font><character char="1" segments="1 2"/>...</font>}, where
 * segments lists the indexes lit within a character position.
 */
public class CharacterInfoXMLReader {

    public Map<Character, CharacterInfo> loadCharInfoFromXMLFile(InputStream is) throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With this feature set, any document that carries a DOCTYPE declaration fails to parse,
        // so font files must not contain one.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // The stream belongs to the caller (it may be a zip entry), so the parser must not close
        // it.
        Document document = builder.parse(CloseShieldInputStream.wrap(is));
        Map<Character, CharacterInfo> result = new HashMap<>();
        // Finds character elements at any depth, in document order.
        NodeList nodes = document.getElementsByTagName("character");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            String character = element.getAttribute("char");
            // A missing char attribute reads as the empty string, so it is rejected here just like
            // a value of two or more characters.
            if (character.length() != 1) {
                throw new SAXException("Attribute char must hold one character, was: '" + character + "'");
            }
            String segmentList = element.getAttribute("segments").trim();
            // Splitting the trimmed list on runs of whitespace turns " 1  2 " into 1 and 2. An
            // empty or missing list gives a character with no lit segments.
            String[] parts = segmentList.isEmpty() ? new String[0] : segmentList.split("\\s+");
            int[] segments = new int[parts.length];
            for (int j = 0; j < parts.length; j++) {
                try {
                    segments[j] = Integer.parseInt(parts[j]);
                } catch (NumberFormatException e) {
                    throw new SAXException("Segment '" + parts[j] + "' of character '" + character + "' is not a number");
                }
            }
            // If a character is defined twice, the later definition replaces the earlier one.
            result.put(character.charAt(0), new CharacterInfo(character.charAt(0), segments));
        }
        return result;
    }
}

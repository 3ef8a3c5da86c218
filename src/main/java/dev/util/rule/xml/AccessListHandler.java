/*
 * Parses conditions from SAX events and sorts them into two lists. When either of two closing
 * elements ends, the top-level conditions gathered since the last reset go to the white list or
 * the black list. All other parsing comes from the complex-condition handling it extends.
 */
package dev.util.rule.xml;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AccessListHandler extends ComplexConditionHandler {

    protected List fWhiteList = new ArrayList();
    protected List fBlackList = new ArrayList();

    // Element names are stored masked with a repeating five-character XOR key.
    private static final String[] STRINGS = { decode(""), decode("") };

    private static String decode(String masked) {

        char[] chars = masked.toCharArray();

        for (int i = 0; i < chars.length; i++) {

            int key;

            switch (i % 5) {
                case 0:
                    key = 58;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 41;
                    break;
            }

            chars[i] = (char) (chars[i] ^ key);

        }

        return new String(chars).intern();

    }

    public AccessListHandler() {
    }

    /**
     * Only delegates; opening elements are handled entirely by the parent.
     */
    public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {

        super.startElement(uri, localName, name, atts);

    }

    /**
     * A full reset clears both lists as well as the parent's condition state.
     */
    public void reset() {

        fWhiteList.clear();
        fBlackList.clear();

        super.reset();

    }

    public List getWhiteList() {

        return fWhiteList;

    }

    public List getBlackList() {

        return fBlackList;

    }

    public void endElement(String uri, String localName, String name) throws SAXException {

        if (name.equals(STRINGS[0])) {

            // After copying, only the parent state is cleared through super.reset(). The lists
            // built so far survive; calling this.reset() here would empty them.
            fWhiteList.addAll(fConditions);

            super.reset();

            return;

        }

        if (name.equals(STRINGS[1])) {

            fBlackList.addAll(fConditions);

            super.reset();

            return;

        }

        // Any other closing element goes to the parent handler.
        super.endElement(uri, localName, name);

    }

}

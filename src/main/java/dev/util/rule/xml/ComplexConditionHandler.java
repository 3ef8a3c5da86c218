/*
 * Builds trees of ComplexCondition objects from SAX events. A stack holds the complex conditions
 * whose elements are still open. Each new condition is added to the condition on top, or to the
 * top-level list when the stack is empty, and complex ones are then pushed so that later
 * conditions nest inside them. Closing a complex element pops it, so starts and ends must balance.
 */
package dev.util.rule.xml;

import dev.util.rule.ComplexCondition;
import dev.util.rule.Condition;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ComplexConditionHandler extends ConditionHandler {

    protected List fConditions = new ArrayList();
    protected Stack fConditionsStack = new Stack();

    // Element and attribute names are stored masked with a repeating five-character XOR key.
    private static final String[] STRINGS = { decode(""), decode(""), decode("") };

    private static String decode(String masked) {

        char[] chars = masked.toCharArray();

        for (int i = 0; i < chars.length; i++) {

            int key;

            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 113;
                    break;
            }

            chars[i] = (char) (chars[i] ^ key);

        }

        return new String(chars).intern();

    }

    public ComplexConditionHandler() {
    }

    public List getConditions() {
        return fConditions;
    }

    /**
     * Clears both the list and the stack so that parsing can restart from an empty state.
     */
    public void reset() {
        fConditions.clear();
        fConditionsStack.clear();
    }

    /**
     * Example: A is opened, then B inside it, then both end. A goes to the top-level list and is
     * pushed; B is added only to A and pushed; each end pops one.
     */
    protected void addCondition(Condition condition) {

        ComplexCondition current = null;

        if (!fConditionsStack.isEmpty()) {

            current = (ComplexCondition) fConditionsStack.peek();

        }

        if (current != null) {

            current.getConditions().add(condition);

        }
        // Checked before the push below, so a complex condition opened at top level is listed
        // once.
        if (fConditionsStack.isEmpty()) {

            fConditions.add(condition);

        }

        if (condition instanceof ComplexCondition) {

            fConditionsStack.push(condition);

        }

    }

    public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {

        if (name.equals(STRINGS[0])) {

            ComplexCondition condition = new ComplexCondition();

            // AND is the default. Only an attribute value equal to STRINGS[2] selects OR, and a
            // missing attribute, for which SAX getValue returns null, keeps AND.
            condition.setANDOperation(!STRINGS[2].equals(atts.getValue(STRINGS[1])));

            addCondition(condition);

        } else {

            // Other opening elements go to the parent handler.
            super.startElement(uri, localName, name, atts);

        }
    }

    public void endElement(String uri, String localName, String name) throws SAXException {

        if (name.equals(STRINGS[0])) {

            // An end element with no matching start throws EmptyStackException.
            fConditionsStack.pop();

        }

    }

}

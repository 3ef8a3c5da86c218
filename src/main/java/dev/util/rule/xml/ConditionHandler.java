/*
 * Empty SAX handler that keeps DefaultHandler's no-op callbacks unchanged.
 */
package dev.util.rule.xml;

import org.xml.sax.helpers.DefaultHandler;

public class ConditionHandler extends DefaultHandler {
}

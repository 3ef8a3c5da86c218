package com.jp.protection.priv.pro.lserver;

import dev.util.rule.BasicRule;
import dev.util.rule.RuleContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the contexts the licensing service runs its rules with.
 */
public class LicensingRuleEngineCreator
{
    public static final String ARGUMENT_ATTRIBUTES = "attributes";

    /**
     * @return a context holding the parameter under BasicRule.PARAMETER and, under BasicRule.ARGUMENTS,
     *         a map with the attributes under ARGUMENT_ATTRIBUTES
     */
    public static RuleContext createRuleContext(Object aParameter, Map anAttributes)
    {
        // The map is final so the anonymous context can read it.
        final Map values = new HashMap();
        Map arguments = new HashMap();
        arguments.put(ARGUMENT_ATTRIBUTES, anAttributes);
        values.put(BasicRule.PARAMETER, aParameter);
        values.put(BasicRule.ARGUMENTS, arguments);
        return new RuleContext() {
            public Object getValue(Object aKey, Object aDefaultValue) {
                // containsKey is used, so a key stored with null gives null, not the default; a
                // null parameter stays null.
                return values.containsKey(aKey) ? values.get(aKey) : aDefaultValue;
            }
        };
    }
}

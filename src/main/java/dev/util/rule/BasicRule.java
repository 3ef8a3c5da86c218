/*
 * Evaluates the optional condition first, treating a missing one as true. Only when it passes does
 * it hand the context's parameter value and arguments map to process, which subclasses override;
 * the base process always succeeds.
 */
package dev.util.rule;

import java.util.Map;

public class BasicRule extends Rule {

    public static final String PARAMETER = "parameter";
    public static final String ARGUMENTS = "arguments";

    public BasicRule() {
    }

    public RuleResult execute(RuleContext rc) {

        ConditionResult conditionResult = (getCondition() != null) ? getCondition().evaluate(rc) : ConditionResult.TRUE;

        if (!conditionResult.isTrue()) {

            // A failing condition's code and message become the rule result, and process is not
            // called.
            return new RuleResult(conditionResult.getResultCode(), conditionResult.getMessage());

        }

        return process(rc.getValue(PARAMETER, null), (Map) rc.getValue(ARGUMENTS, null));

    }

    public RuleResult process(Object aParameter, Map aArguments) {

        return RuleResult.TRUE;

    }

}

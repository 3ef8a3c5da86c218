/*
 * Contract for conditions that evaluate against a rule context and can be cloned and serialized.
 */
package dev.util.rule;

import java.io.Serializable;

public interface Condition extends Cloneable, Serializable {

    public ConditionResult evaluate(RuleContext context);

    public Object clone();

}

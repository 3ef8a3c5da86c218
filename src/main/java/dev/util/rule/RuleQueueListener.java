/*
 * Callback run after each enabled child rule of a RuleQueue has executed.
 */
package dev.util.rule;

import java.util.EventListener;

public interface RuleQueueListener extends EventListener {

    public void ruleExecuted(RuleQueue ruleQueue, RuleContext context, Rule rule, RuleResult ruleResult);

}

/*
 * A rule that runs its child rules in order once its own guard condition holds, and reports each
 * result to registered listeners. The break mode decides which child result, if any, ends the run
 * early, and the queue returns the last child result. Listener registration is copy-on-write, so
 * firing walks a snapshot without holding the lock.
 */
package dev.util.rule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class RuleQueue extends Rule {

    public static final int BREAK_NO = 1;
    public static final int BREAK_ON_FALSE = 2;
    public static final int BREAK_ON_TRUE = 3;
    public static final int BREAK_ON_ERROR = 4;

    protected List fRules = new ArrayList();
    /**
     * Values other than the four BREAK constants act like BREAK_NO because they reach the default
     * label.
     */
    protected int fBreak = BREAK_NO;
    transient Vector fRuleQueueListeners;

    public int getBreak() {

        return fBreak;

    }

    public void setBreak(int aBreak) {

        this.fBreak = aBreak;

    }

    public RuleQueue() {
    }

    public RuleQueue(Rule rule) {

        fRules.add(rule);

    }

    public RuleQueue(List list) {

        if (list != null) {

            fRules.addAll(list);

        }

    }

    public List getRules() {

        return fRules;

    }

    /**
     * Overridable hook; an override that does not call super stops listener notification.
     */
    protected void ruleExecuted(RuleContext context, Rule rule, RuleResult ruleResult) {

        fireRuleExecuted(context, rule, ruleResult);

    }

    public RuleResult execute(RuleContext rc) {
        // With no fallback, a queue whose children never run returns null.
        return execute(rc, null);
    }

    /**
     * Example: BREAK_ON_FALSE over child results true, false, true runs two children and returns
     * the false one. Only a true guard runs the children, so an error guard also skips them. A
     * child returning null throws NullPointerException in every break mode except BREAK_NO.
     */
    public RuleResult execute(RuleContext rc, RuleResult ruleResult) {

        RuleResult result = null;

        ConditionResult conditionResult = (getCondition() != null) ? getCondition().evaluate(rc) : ConditionResult.TRUE;

        if (conditionResult.isTrue()) {

            inner_for:
            for (Iterator it = fRules.iterator(); it.hasNext();) {

                Rule rule = (Rule) it.next();

                if (rule.isEnabled()) {

                    result = rule.execute(rc);

                    ruleExecuted(rc, rule, result);

                    switch (fBreak) {
                        default:
                        case BREAK_NO:
                            break;
                        case BREAK_ON_FALSE:
                            if (result.isFalse()) {

                                break inner_for;

                            }
                            break;
                        case BREAK_ON_TRUE:
                            if (result.isTrue()) {

                                break inner_for;

                            }
                            break;
                        case BREAK_ON_ERROR:
                            if (result.isError()) {

                                break inner_for;

                            }
                            break;
                    }

                }
            }

        } else {

            // A false or error guard becomes the queue's result, keeping its code and message.
            result = new RuleResult(conditionResult.getResultCode(), conditionResult.getMessage());

        }

        // Falls back to the caller's ruleResult when no child ran, for example when the list is
        // empty or every child is disabled.
        return (result != null) ? (result) : ruleResult;

    }

    public synchronized void addRuleQueueListener(RuleQueueListener l) {

        // Builds a new Vector instead of changing the current one, so a fire already in progress
        // keeps its old snapshot; a listener that is already present is ignored.
        Vector v = (fRuleQueueListeners == null) ? new Vector(2) : (Vector) fRuleQueueListeners.clone();

        if (!v.contains(l)) {

            v.addElement(l);

            fRuleQueueListeners = v;

        }

    }

    public synchronized void removeRuleQueueListener(RuleQueueListener l) {

        if (fRuleQueueListeners == null || !fRuleQueueListeners.contains(l)) {

            return;

        }

        Vector v = (Vector) fRuleQueueListeners.clone();

        v.removeElement(l);

        fRuleQueueListeners = v;

    }

    protected void fireRuleExecuted(RuleContext context, Rule rule, RuleResult ruleResult) {

        if (fRuleQueueListeners != null) {

            // The field is read once, so listeners added or removed during this loop take effect
            // on the next call.
            Vector listeners = fRuleQueueListeners;
            int count = listeners.size();

            for (int i = 0; i < count; i++) {

                ((RuleQueueListener) listeners.elementAt(i)).ruleExecuted(this, context, rule, ruleResult);

            }

        }

    }

}

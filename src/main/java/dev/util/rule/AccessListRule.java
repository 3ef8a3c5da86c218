/*
 * Answers false when any enabled black-list rule returns true. Otherwise it answers true when the
 * white list is empty or any enabled white-list rule returns true.
 */
package dev.util.rule;

import java.util.Iterator;

public class AccessListRule extends Rule {

    protected RuleQueue fWhiteList = new RuleQueue();
    protected RuleQueue fBlackList = new RuleQueue();

    public RuleQueue getWhiteList() {

        return fWhiteList;

    }

    public RuleQueue getBlackList() {

        return fBlackList;

    }

    public RuleResult execute(RuleContext rc) {

        if (isAnyTrue(fBlackList, rc)) {

            return RuleResult.FALSE;

        }

        // An empty white list allows everything, but a white list holding only disabled rules is
        // not empty and so yields FALSE.
        return (fWhiteList.getRules().isEmpty() || isAnyTrue(fWhiteList, rc)) ? RuleResult.TRUE : RuleResult.FALSE;

    }

    protected boolean isAnyTrue(RuleQueue aList, RuleContext rc) {

        for (Iterator it = aList.getRules().iterator(); it.hasNext();) {

            Rule rule = (Rule) it.next();

            if (rule.isEnabled() && rule.execute(rc).isTrue()) {

                return true;

            }

        }

        return false;

    }

}

/*
 * Base for executable rules: it holds an optional guard condition, a name, a description and an
 * enabled flag. It defines the result codes that ConditionResult and RuleResult test against, and
 * subclasses supply execute.
 */
package dev.util.rule;

public abstract class Rule {

    public static final int RESULT_CODE_TRUE = 1;
    public static final int RESULT_CODE_FALSE = 2;
    public static final int RESULT_CODE_ERROR = 3;
    /**
     * May stay null; RuleQueue then treats the guard as passed.
     */
    protected Condition fCondition;
    protected String fName;
    protected String fDescription;
    /**
     * New rules start enabled; RuleQueue skips disabled ones.
     */
    protected boolean fEnabled = true;

    public Rule() {
    }

    public Rule(Condition aCondition) {

        this.fCondition = aCondition;

    }

    public Condition getCondition() {

        return fCondition;

    }

    public void setCondition(Condition aCondition) {

        this.fCondition = aCondition;

    }

    public abstract RuleResult execute(RuleContext rc);

    public String getDescription() {

        return fDescription;

    }

    public void setDescription(String aDescription) {

        this.fDescription = aDescription;

    }

    public boolean isEnabled() {

        return fEnabled;

    }

    public void setEnabled(boolean anEnabled) {

        this.fEnabled = anEnabled;

    }

    public String getName() {

        return fName;

    }

    public void setName(String aName) {

        this.fName = aName;

    }

}

/*
 * Outcome of a rule: a code from Rule, an optional message and an optional map of produced values.
 * RuleQueue builds one from its guard's ConditionResult when the guard does not pass.
 */
package dev.util.rule;

import java.util.Map;

public class RuleResult {

    public static final RuleResult TRUE = new RuleResult(Rule.RESULT_CODE_TRUE);
    public static final RuleResult FALSE = new RuleResult(Rule.RESULT_CODE_FALSE);
    protected int fResultCode = Rule.RESULT_CODE_FALSE;
    protected String fMessage;
    /**
     * Stays null unless a constructor that takes a map sets it.
     */
    protected Map fResult;

    public RuleResult(int aResultCode, String aMessage, Map aResult) {

        this.fResultCode = aResultCode;
        this.fMessage = aMessage;
        this.fResult = aResult;

    }

    public RuleResult(int aResultCode) {

        this.fResultCode = aResultCode;

    }

    public RuleResult(int aResultCode, String aMessage) {

        this.fResultCode = aResultCode;
        this.fMessage = aMessage;

    }

    /**
     * A result map alone implies success, so the code is set to true.
     */
    public RuleResult(Map aResult) {

        this.fResultCode = Rule.RESULT_CODE_TRUE;
        this.fResult = aResult;

    }

    public String getMessage() {

        return fMessage;

    }

    public Map getResult() {

        return fResult;

    }

    public int getResultCode() {

        return fResultCode;

    }

    public boolean isTrue() {

        return fResultCode == Rule.RESULT_CODE_TRUE;

    }

    public boolean isFalse() {

        return fResultCode == Rule.RESULT_CODE_FALSE;

    }

    public boolean isError() {

        return fResultCode == Rule.RESULT_CODE_ERROR;

    }

}

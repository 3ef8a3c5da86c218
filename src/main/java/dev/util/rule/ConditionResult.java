/*
 * Pairs a result code from Rule with an optional message. Each predicate compares against one
 * code, so a code outside the three answers false to all of them.
 */
package dev.util.rule;

public class ConditionResult {

    /**
     * Shared instances with no message; RuleQueue uses TRUE when it has no guard condition.
     */
    public static final ConditionResult TRUE = new ConditionResult(Rule.RESULT_CODE_TRUE);
    public static final ConditionResult FALSE = new ConditionResult(Rule.RESULT_CODE_FALSE);

    protected int fResultCode = Rule.RESULT_CODE_FALSE;
    protected String fMessage;

    public ConditionResult(int aResultCode, String aMessage) {

        this.fResultCode = aResultCode;
        this.fMessage = aMessage;

    }

    public ConditionResult(int aResultCode) {

        this.fResultCode = aResultCode;

    }

    public String getMessage() {

        return fMessage;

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

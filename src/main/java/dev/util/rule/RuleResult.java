package dev.util.rule;

import java.util.Map;

public class RuleResult {

    public static final RuleResult TRUE = new RuleResult(1);
    public static final RuleResult FALSE = new RuleResult(2);
    protected int fResultCode = 2;
    protected String fMessage;
    protected Map fResult;

    public RuleResult(int fResultCode, String fMessage, Map fResult) {

        this.fResultCode = fResultCode;
        this.fMessage = fMessage;
        this.fResult = fResult;

    }

    public RuleResult(int fResultCode) {

        this.fResultCode = fResultCode;

    }

    public RuleResult(int fResultCode, String fMessage) {

        this.fResultCode = fResultCode;
        this.fMessage = fMessage;

    }

    public RuleResult(Map aResult) {

        this.fResultCode = 1;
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

        return fResultCode == 1;

    }

    public boolean isFalse() {

        return fResultCode == 2;

    }

    public boolean isError() {

        return fResultCode == 3;

    }

}

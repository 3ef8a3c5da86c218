package dev.util.rule;

public class ConditionResult {

    public static final ConditionResult TRUE = new ConditionResult(1);
    public static final ConditionResult FALSE = new ConditionResult(2);

    protected int fResultCode = 2;
    protected String fMessage;

    public ConditionResult(int fResultCode, String fMessage) {

        this.fResultCode = fResultCode;
        this.fMessage = fMessage;

    }

    public ConditionResult(int fResultCode) {

        this.fResultCode = fResultCode;

    }

    public String getMessage() {

        return fMessage;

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

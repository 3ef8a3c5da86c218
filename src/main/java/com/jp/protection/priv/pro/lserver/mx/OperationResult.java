/*
 * Carries a management operation's result object, a numeric code and a message as one serializable
 * value. The code is meant to be RESULT_OK or RESULT_ERROR, but the constructor accepts any int.
 */
package com.jp.protection.priv.pro.lserver.mx;

import java.io.Serializable;

public class OperationResult implements Serializable{

	public static int RESULT_OK = 0;	
	public static int RESULT_ERROR = 1;	

	public static final long serialVersionUID = 1L;
	
	Object fResult;
	int fResultCode;
	String fMessage;
	
	public Object getResult() {
		return fResult;
	}

	/**
	 * @return RESULT_OK or RESULT_ERROR
	 */
	public int getResultCode() {
		return fResultCode;
	}

	public String getMessage() {
		return fMessage;
	}
	
	
	public OperationResult(Object anResult, int aResultCode, String aMessage) {
		fResult = anResult;
		fResultCode = aResultCode;
		fMessage = aMessage;
	}
}

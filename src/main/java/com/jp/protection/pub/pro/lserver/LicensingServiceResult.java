/*
 * Outcome of a licensing service call as a numeric result, with codes 1 to 5 named by the
 * constants, plus message, error code, ticket, properties and license data.
 */
package com.jp.protection.pub.pro.lserver;

import java.io.Serializable;
import java.util.Map;

/**
 * Outcome of a licensing service call.
 */
public interface LicensingServiceResult extends Serializable
{
    int RESULT_SUCCEEDED = 1;
    int RESULT_FAILED = 2;
    int RESULT_ERROR = 3;
    int RESULT_PAYMENT_REQUIRED = 4;
    int RESULT_ALL_LICENSES_RELEASED = 5;

    int getResult();

    String getMessage();

    LicensingServiceResult$ErrorCode getErrorCode();

    String getTicket();

    Map getProperties();

    LicenseData getLicenseData();
}

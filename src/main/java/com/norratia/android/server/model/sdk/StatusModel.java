/*
 * Defines shared status constants and compares statuses by code alone, so a status read from an
 * answer can be matched against one of these constants with equals.
 */
package com.norratia.android.server.model.sdk;

/**
 * The status part of every answer of the SDK's server: a code and a reason. Two statuses are
 * equal when their codes are.
 */
public class StatusModel {
    /**
     * Code 0 carries the reason OK; 401 to 403 carry authorization and credential reasons.
     */
    public static final StatusModel ERROR_CODE_OK = new StatusModel(0, "OK");
    public static final StatusModel ERROR_CODE_USER_NOT_AUTHORIZED = new StatusModel(401, "User not authorized");
    public static final StatusModel ERROR_CODE_INVALID_CREDENTIALS = new StatusModel(402, "Invalid credentials");
    public static final StatusModel ERROR_INVALID_USER_TOKEN = new StatusModel(403, "Invalid user token");
    /**
     * Field codes group in tens: 1001 to 1004 carry username reasons, 1011 to 1013 email reasons,
     * and 1021 to 1023 password reasons.
     */
    public static final StatusModel INVALID_CODE_USERNAME_SHORT = new StatusModel(1001, "Username too short");
    public static final StatusModel INVALID_CODE_USERNAME_LONG = new StatusModel(1002, "Username too long");
    public static final StatusModel INVALID_CODE_USERNAME_INALID_CHARS = new StatusModel(1003, "Username has invalid characters");
    public static final StatusModel INVALID_CODE_USERNAME_TAKEN = new StatusModel(1004, "Username taken");
    public static final StatusModel INVALID_CODE_EMAIL_LONG = new StatusModel(1011, "Email too long");
    public static final StatusModel INVALID_CODE_EMAIL_TAKEN = new StatusModel(1012, "Email taken");
    public static final StatusModel INVALID_CODE_EMAIL_INVALID = new StatusModel(1013, "Email invalid");
    public static final StatusModel INVALID_CODE_PASSWORD_SHORT = new StatusModel(1021, "Password too short");
    public static final StatusModel INVALID_CODE_PASSWORD_LONG = new StatusModel(1022, "Password too long");
    public static final StatusModel INVALID_CODE_PASSWORD_INVALID = new StatusModel(1023, "Password invalid");

    public int status_code;
    public String status_reason;

    public StatusModel(int statusCode, String statusReason) {
        this.status_code = statusCode;
        this.status_reason = statusReason;
    }

    @Override
    public boolean equals(Object other) {
        // status_reason is ignored here, so new StatusModel(1004, "x") equals
        // INVALID_CODE_USERNAME_TAKEN whatever wording the server sends.
        return other instanceof StatusModel && ((StatusModel) other).status_code == status_code;
    }

    @Override
    public int hashCode() {
        // Returning the code keeps hashCode consistent with equals, which also ignores the reason.
        return status_code;
    }
}

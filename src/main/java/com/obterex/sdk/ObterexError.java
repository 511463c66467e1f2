package com.obterex.sdk;

/**
 * Errors reported to the game. Codes from 2000 up are the passport's error codes, which
 * fromCode() maps back to a constant.
 */
public enum ObterexError {
    FailedToConnectToConfigServer(1000, "Failed to connect to the config server"),
    InvalidConfigRequestData(1001, "The config server refused the request"),
    FailedToParseConfig(1002, "Failed to parse the config"),
    SdkNotInstall(1003, "The SDK is not installed: the config is not in a well format"),
    ReflectionError(1004, "The API could not be called"),
    FailedToConnectToAccountServer(1100, "Failed to connect to the account server"),
    FailedToParseAccountResponse(1101, "Failed to parse the account server's response"),
    AccountInvalidSignature(2000, "Invalid request signature"),
    AccountInvalidParameters(2001, "Invalid request parameters"),
    AccountEmailAlreadyRegistered(2002, "This email is already registered"),
    AccountEmailNotFound(2003, "No account with this email"),
    AccountWrongPassword(2004, "Wrong password"),
    AccountInvalidSession(2005, "The session is not valid, please log in again"),
    AccountAlreadyBound(2006, "This account is already bound"),
    UnknownError(9999, "Unknown error");

    private final int code;
    private final String errorMsg;

    ObterexError(int code, String errorMsg) {
        this.code = code;
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Maps a server error code to its constant, UnknownError when none has it.
     */
    public static ObterexError fromCode(int code) {
        for (ObterexError error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        return UnknownError;
    }
}

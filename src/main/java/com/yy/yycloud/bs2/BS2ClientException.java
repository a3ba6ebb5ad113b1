package com.yy.yycloud.bs2;

/** A failure on this side: bad input, a file that can't be read. */
public class BS2ClientException extends RuntimeException {
    public BS2ClientException(String message) {
        super(message);
    }

    public BS2ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}

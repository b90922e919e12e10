package com.norvatia.ml.wrapper.exception;

/**
 * Stand-in for the maker's ML wrapper exception, which no registry serves.
 */
public class MLException extends Exception {

    public MLException(String message, Throwable cause) {
        super(message, cause);
    }
}

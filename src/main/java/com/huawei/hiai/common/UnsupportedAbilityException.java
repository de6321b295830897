package com.huawei.hiai.common;

/**
 * Thrown by the service when it is asked to start an engine it does not have.
 */
public class UnsupportedAbilityException extends RuntimeException {
    public UnsupportedAbilityException(String message) {
        super(message);
    }
}

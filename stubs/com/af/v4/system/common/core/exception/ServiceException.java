// Stands in for the maker's unpublished ServiceException.
package com.af.v4.system.common.core.exception;

public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }
}

/*
 * Carries an ErrorResponse as a checked exception, using its error text as the message and
 * exposing both the error and its details.
 */
package net.pridano.arn.rest;

import java.util.List;

import unnamed.ErrorResponse;

public class ApplicationException
        extends Exception {

    private final ErrorResponse response;

    public ApplicationException(ErrorResponse response) {
        super(response.error);
        this.response = response;
    }

    public final String getError() {
        return response.error;
    }

    public final List<String> getErrorDetails() {
        return response.errorDetails;
    }

    @Override
    public String toString() {
        // Appends the details list's string form after a space only when the list is non-empty.
        return response.errorDetails.isEmpty()
                ? response.error
                : response.error + ' ' + response.errorDetails;
    }
}

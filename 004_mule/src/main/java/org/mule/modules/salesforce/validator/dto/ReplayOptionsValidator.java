/*
 * Parses a replay id string into a Long, rejecting non-numeric text and values below -2.
 */
package org.mule.modules.salesforce.validator.dto;

import org.mule.extension.salesforce.internal.service.exception.SalesforceException;

/**
 * Validator for <org>ReplayOptions</org> class
 */
public class ReplayOptionsValidator {

    private ReplayOptionsValidator() {

    }

    public static Long validateReplayId(String value) throws SalesforceException {
        Long replayId;

        try {
            // Null or blank input also throws NumberFormatException here, so it is reported as
            // non-numeric.
            replayId = Long.valueOf(value);
        } catch (NumberFormatException e) {
            throw new SalesforceException("ReplayId must be numeric.");
        }

        // Values -1 and -2 pass, along with zero and all positive values; -3 fails.
        if (replayId < -2) {
            throw new SalesforceException("ReplayId is invalid");
        }

        return replayId;
    }
}

/*
 * Replacement of the org.redlance Molang fork's ParseException (see README): Molang source that does not parse.
 */
package org.redlance.mocha.parser;

import java.io.IOException;

public class ParseException extends IOException {

    public ParseException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

/*
 * Replacement of the org.redlance Molang fork's MolangParser (see README): parses Molang source by handing it on to
 * team.unnamed:mocha's parser and mirroring the tree it builds.
 */
package org.redlance.mocha.parser;

import java.io.IOException;
import java.util.List;

import org.redlance.mocha.parser.ast.Expression;
import org.redlance.mocha.runtime.UnnamedBridge;

public final class MolangParser {

    private MolangParser() {
    }

    /// Every statement of the source, in order.
    public static List<Expression> parseAll(final String source) throws ParseException {
        try {
            return team.unnamed.mocha.parser.MolangParser.parseAll(source).stream().map(UnnamedBridge::fromUnnamed).toList();
        } catch (final IOException e) {
            throw new ParseException(e.getMessage(), e);
        }
    }
}

/*
 * Replacement of extended ViaBedrock's MoLangParser, written from the mod's calls: parses Molang source into its
 * statements by handing it on to the Molang fork's parser (itself handing on to team.unnamed:mocha).
 */
package net.raphimc.viabedrock.api.util;

import java.util.List;

import org.redlance.mocha.parser.MolangParser;
import org.redlance.mocha.parser.ParseException;
import org.redlance.mocha.parser.ast.Expression;

public final class MoLangParser {
    private MoLangParser() {
    }

    /// The statements of the source in order.
    public static List<Expression> parse(final String source) throws ParseException {
        return List.copyOf(MolangParser.parseAll(source));
    }
}

/*
 * Replacement of the org.redlance Molang fork's expression node (see README): the fork's syntax tree mirrors
 * team.unnamed:mocha's, to which MolangParser and MolangInterpreter hand parsing and evaluation on.
 */
package org.redlance.mocha.parser.ast;

public interface Expression {
}

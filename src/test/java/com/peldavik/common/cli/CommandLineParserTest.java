/*
 * Checks that CommandLineParser fills the values of CommandLineOptions built with it, in both the
 * --name=value and the -n value forms. It also checks that the parser rejects unknown options,
 * missing values, stray arguments and absent required options.
 */
package com.peldavik.common.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CommandLineParserTest {
    @Test
    void parsesShortAndLongForms() {
        CommandLineParser parser = new CommandLineParser();
        CommandLineOption<String> war = new CommandLineOption<String>(parser)
                .shortName("w").longName("war").description("path to war file");
        CommandLineOption<String> other = new CommandLineOption<String>(parser)
                .shortName("o").longName("other");

        // An option that is not given stays null.
        parser.parse(new String[] {"--war=/tmp/a.war"});
        assertEquals("/tmp/a.war", war.get());
        assertNull(other.get());

        // A second parse on the same parser replaces the earlier value.
        parser.parse(new String[] {"-w", "/tmp/b.war"});
        assertEquals("/tmp/b.war", war.get());
    }

    @Test
    void rejectsUnknownOptionAndMissingValues() {
        CommandLineParser parser = new CommandLineParser();
        new CommandLineOption<String>(parser).shortName("w").longName("war").description("war file");

        IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class,
                () -> parser.parse(new String[] {"--verbose"}));
        // The message names both the unknown option and the known long form.
        assertTrue(unknown.getMessage().contains("--verbose"));
        assertTrue(unknown.getMessage().contains("--war"));
        // A short option at the end with no value is an error, and so is a bare positional word.
        assertThrows(IllegalArgumentException.class, () -> parser.parse(new String[] {"-w"}));
        assertThrows(IllegalArgumentException.class, () -> parser.parse(new String[] {"stray"}));
    }

    @Test
    void requiredOptionMustBeGiven() {
        CommandLineParser parser = new CommandLineParser();
        new CommandLineOption<String>(parser).shortName("w").longName("war").required(true);

        assertThrows(IllegalArgumentException.class, () -> parser.parse(new String[0]));
    }
}

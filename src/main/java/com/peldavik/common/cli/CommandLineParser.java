/*
 * Options register with the parser when they are built, and parse reads the arguments once, left
 * to right. It matches each "--name", "--name=value" or "-name" to a registered option by short or
 * long name and stores the text as the option's value. Only after every argument has been read
 * does it check that each required option was given, so options can appear in any order.
 */
package com.peldavik.common.cli;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the command line of a service: options registered as {@link CommandLineOption}s, given
 * as "-s value", "--long value" or "--long=value". Anything else is an error.
 */
public class CommandLineParser {
    private final List<CommandLineOption<?>> options = new ArrayList<>();

    void register(CommandLineOption<?> option) {
        options.add(option);
    }

    /** Sets the options named in args; throws IllegalArgumentException on an unknown option. */
    public void parse(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            String name;
            String value = null;
            // A bare "--" has length 2 and falls to the single-dash branch, giving the name "-".
            if (arg.startsWith("--") && arg.length() > 2) {
                name = arg.substring(2);
                // Splits at the first '='. "--url=a=b" gives name "url" and value "a=b". "--port="
                // gives the empty value "", which is not null, so the next argument is not
                // consumed.
                int equals = name.indexOf('=');
                if (equals >= 0) {
                    value = name.substring(equals + 1);
                    name = name.substring(0, equals);
                }
            } else if (arg.startsWith("-") && arg.length() > 1) {
                // find checks both names, so "-port" also selects an option whose long name is
                // "port".
                name = arg.substring(1);
            } else {
                throw new IllegalArgumentException("Unexpected argument: " + arg);
            }
            CommandLineOption<?> option = find(name);
            if (option == null) {
                throw new IllegalArgumentException("Unknown option: " + arg + "\n" + usage());
            }
            if (value == null) {
                if (i + 1 >= args.length) {
                    throw new IllegalArgumentException("Option " + arg + " needs a value");
                }
                // The next argument is taken as the value even if it starts with "-". For example,
                // "-p -v" sets p to "-v".
                value = args[++i];
            }
            // A repeated option overwrites the earlier value.
            option.setValue(value);
        }
        for (CommandLineOption<?> option : options) {
            if (option.isRequired() && !option.isSet()) {
                throw new IllegalArgumentException("Missing option --" + option.getLongName());
            }
        }
    }

    private CommandLineOption<?> find(String name) {
        // A linear search in registration order, so when two options share a name, the first one
        // registered wins.
        for (CommandLineOption<?> option : options) {
            if (name.equals(option.getShortName()) || name.equals(option.getLongName())) {
                return option;
            }
        }
        return null;
    }

    /** One line per option: its names and description. */
    public String usage() {
        StringBuilder usage = new StringBuilder("Options:");
        for (CommandLineOption<?> option : options) {
            usage.append("\n  -").append(option.getShortName()).append(", --")
                 .append(option.getLongName()).append("  ").append(option.getDescription());
        }
        return usage.toString();
    }
}

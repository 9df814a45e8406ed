// Stand-in for Brigadier's CommandSyntaxException: a command that failed to parse or run, with a readable message.
package com.mojang.brigadier.exceptions;

/**
 * Takes a plain message; Brigadier's takes an exception type and message and tracks input and
 * cursor.
 */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}

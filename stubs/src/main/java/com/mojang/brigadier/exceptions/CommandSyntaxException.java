// Stand-in for brigadier's CommandSyntaxException: a command error with its message and, for a bad line, where it went wrong.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString());
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public Message getRawMessage() { return message; }
    /** The line the error is about, or null for an error raised while running. */
    public String getInput() { return input; }
    public int getCursor() { return cursor; }
}

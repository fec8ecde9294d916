// Stand-in for brigadier's CommandNode: one word of a command, a literal or a typed argument, with its children.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type; // null for a literal (and the root), which matches its own name
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final CommandNode<S> redirect;
    private final SuggestionProvider<S> suggestions;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command,
                       CommandNode<S> redirect, SuggestionProvider<S> suggestions) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
        this.command = command;
        this.redirect = redirect;
        this.suggestions = suggestions;
    }

    public String getName() { return name; }
    public ArgumentType<?> getType() { return type; }
    public Command<S> getCommand() { return command; }
    public SuggestionProvider<S> getCustomSuggestions() { return suggestions; }
    public CommandNode<S> getChild(String name) { return children.get(name); }
    public void addChild(CommandNode<S> node) { children.put(node.getName(), node); }

    /** The nodes that may follow this one: a redirect (an alias) continues with its target's children. */
    public Collection<CommandNode<S>> getChildren() {
        return redirect != null ? redirect.getChildren() : children.values();
    }

    /** Whether the source may use this branch; one it may not is hidden from it. */
    public boolean canUse(S source) { return requirement.test(source); }

    /**
     * Reads this node's word at the reader's cursor: the context with the argument added, or null when a literal
     * does not match. A word must end at a space or at the end of the line.
     */
    public CommandContext<S> parse(StringReader reader, CommandContext<S> context) throws CommandSyntaxException {
        if (type == null) {
            int end = reader.getCursor() + name.length();
            String line = reader.getString();
            if (!line.startsWith(name, reader.getCursor()) || end < line.length() && line.charAt(end) != ' ') return null;
            reader.setCursor(end);
            return context;
        }
        Object value = type.parse(reader);
        if (reader.canRead() && reader.peek() != ' ') {
            throw reader.error("Expected whitespace to end one argument, but found trailing data");
        }
        return context.withArgument(name, value);
    }
}

// Stand-in for brigadier's CommandDispatcher: working replacement that holds the command tree, parses and runs typed
// lines, and completes partial ones.
package com.mojang.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private static final String UNKNOWN_COMMAND = "Unknown or incomplete command, see below for error";
    private static final String UNKNOWN_ARGUMENT = "Incorrect argument for command";

    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null, null, null);

    /** One way of reading a line: the node it ended on, the arguments read, or the error that stopped it. */
    private record Parse<S>(CommandNode<S> node, CommandContext<S> context, CommandSyntaxException error) {}

    public CommandNode<S> getRoot() { return root; }

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Runs a line (without "/"); a line that cannot be read, or an executor's error, is thrown. */
    public int execute(String input, S source) throws CommandSyntaxException {
        List<Parse<S>> parses = new ArrayList<>();
        walk(root, input, 0, new CommandContext<>(source, Map.of()), parses);
        Parse<S> best = parses.getFirst();
        for (Parse<S> parse : parses) if (score(parse) > score(best)) best = parse;
        if (best.error() != null) throw best.error();
        if (best.node().getCommand() == null) throw at(input, input.length()).error(UNKNOWN_COMMAND);
        return best.node().getCommand().run(best.context());
    }

    /** Completions for the last word of a partial line: matching literals the source may use, and argument suggestions. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        int start = input.lastIndexOf(' ') + 1;
        List<Parse<S>> parses = new ArrayList<>();
        CommandContext<S> empty = new CommandContext<>(source, Map.of());
        if (start == 0) parses.add(new Parse<>(root, empty, null));
        else walk(root, input.substring(0, start - 1), 0, empty, parses);

        String typed = input.substring(start).toLowerCase(Locale.ROOT);
        TreeSet<String> found = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Parse<S> parse : parses) {
            if (parse.error() != null) continue;
            for (CommandNode<S> child : parse.node().getChildren()) {
                if (!child.canUse(source)) continue;
                ArgumentType<?> type = child.getType();
                if (type == null) {
                    if (child.getName().toLowerCase(Locale.ROOT).startsWith(typed)) found.add(child.getName());
                    continue;
                }
                SuggestionProvider<S> provider = child.getCustomSuggestions() != null
                    ? child.getCustomSuggestions() : type::listSuggestions;
                try {
                    found.addAll(provider.getSuggestions(parse.context(), new SuggestionsBuilder(input, start)).join().getList());
                } catch (CommandSyntaxException e) {
                    // a provider that cannot suggest here offers nothing
                }
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(List.copyOf(found)));
    }

    /**
     * Reads on from {@code node}, matched up to {@code pos}, trying every child the source may use; each way of
     * reading ends in {@code out}, complete or with the error that stopped it.
     */
    private void walk(CommandNode<S> node, String input, int pos, CommandContext<S> context, List<Parse<S>> out) {
        if (pos == input.length()) {
            out.add(new Parse<>(node, context, null));
            return;
        }
        int start = node == root ? pos : pos + 1; // after the space that ended this node's word
        int before = out.size();
        List<CommandSyntaxException> errors = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(context.getSource())) continue;
            StringReader reader = at(input, start);
            try {
                CommandContext<S> next = child.parse(reader, context);
                if (next != null) walk(child, input, reader.getCursor(), next, out);
            } catch (CommandSyntaxException e) {
                errors.add(e);
            }
        }
        if (out.size() == before) {
            CommandSyntaxException error = errors.size() == 1 ? errors.getFirst()
                : at(input, pos).error(node == root ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT);
            out.add(new Parse<>(node, context, error));
        }
    }

    /** Best reading first: complete with an executor, then complete, then the one that got furthest. */
    private static int score(Parse<?> parse) {
        if (parse.error() != null) return parse.error().getCursor();
        return parse.node().getCommand() != null ? Integer.MAX_VALUE : Integer.MAX_VALUE - 1;
    }

    private static StringReader at(String input, int cursor) {
        StringReader reader = new StringReader(input);
        reader.setCursor(cursor);
        return reader;
    }
}

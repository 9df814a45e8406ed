// Stand-in for Brigadier's CommandDispatcher: registers literal/argument trees, parses and runs typed commands.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true, null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public ParseResults<S> parse(String input, S source) {
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new HashMap<>();
        List<CommandNode<S>> nodes = new ArrayList<>();
        CommandSyntaxException error = null;
        int start = 0;
        try {
            for (CommandNode<S> node = root; reader.canRead(); nodes.add(node)) {
                start = reader.getCursor() + (node == root ? 0 : 1); // past the single space after a node
                if ((node = step(node, reader, start, source, args)) == null) {
                    break;
                }
            }
        } catch (CommandSyntaxException e) {
            error = e;
        }
        return new ParseResults<>(new CommandContext<>(source, args), reader, nodes, start, error);
    }

    // Returns the child matching the text at start (literals first, so a fixed word beats an argument), or null.
    private CommandNode<S> step(CommandNode<S> node, StringReader reader, int start, S source, Map<String, Object> args)
            throws CommandSyntaxException {
        int before = reader.getCursor();
        String word = reader.getString().substring(start).split(" ", -1)[0];
        CommandSyntaxException error = null;
        // Brigadier tries every fitting child and keeps the best parse; this stub takes the first
        // child that matches.
        for (CommandNode<S> child : node.getChildren().stream().sorted(Comparator.comparing(c -> c.getType() != null)).toList()) {
            reader.setCursor(start);
            if (!child.canUse(source)) {
                continue;
            }
            if (child.getType() == null) {
                if (word.equals(child.getName())) {
                    reader.setCursor(start + word.length());
                    return child;
                }
                continue;
            }
            try {
                Object value = child.getType().parse(reader);
                // Unlike Brigadier, the text after an argument need not be a space or the end of
                // input, and an argument that reads nothing is refused.
                if (reader.getCursor() > start) {
                    args.put(child.getName(), value);
                    return child;
                }
            } catch (CommandSyntaxException e) {
                error = new CommandSyntaxException("Incorrect argument for command at position " + start + ": " + e.getMessage());
            }
        }
        reader.setCursor(before);
        if (error != null) {
            throw error;
        }
        return null;
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.error != null) {
            throw parse.error;
        }
        // Redirects and forks are never followed here, unlike Brigadier; only the last matched
        // node's command runs.
        Command<S> command = parse.nodes.isEmpty() ? null : parse.nodes.get(parse.nodes.size() - 1).getCommand();
        if (parse.reader.canRead() || command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command at position " + parse.reader.getCursor());
        }
        return command.run(parse.context);
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        List<CommandNode<S>> nodes = parse.nodes;
        int n = nodes.size();
        // a last word that matched a node may still be half typed: offer it and its siblings
        boolean retype = n > 0 && !parse.reader.canRead();
        CommandNode<S> parent = n < (retype ? 2 : 1) ? root : nodes.get(n - (retype ? 2 : 1));
        int start = retype ? parse.start : n > 0 ? parse.reader.getCursor() + 1 : 0;
        SuggestionsBuilder builder = new SuggestionsBuilder(parse.reader.getString(), start);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(parse.context.getSource()) || !retype && builder.getRemaining().contains(" ")) {
                continue; // a space left over means parsing got stuck before the last word
            }
            if (child.getType() == null && child.getName().startsWith(builder.getRemaining())) {
                builder.suggest(child.getName());
            } else if (child.getCustomSuggestions() != null) {
                try {
                    futures.add(child.getCustomSuggestions().getSuggestions(parse.context, builder));
                } catch (CommandSyntaxException e) {
                    // a provider that can't suggest adds nothing
                }
            }
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0])).thenApply(v -> builder.build());
    }
}

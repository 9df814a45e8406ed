// Stand-in for Brigadier's ParseResults: what CommandDispatcher.parse matched, for execute and suggestions.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.List;

/**
 * Keeps one error; Brigadier's ParseResults keeps exceptions per node.
 */
public final class ParseResults<S> {
    final CommandContext<S> context;
    final StringReader reader; // left at the end of the last matched node
    final List<CommandNode<S>> nodes;
    final int start; // where the last node tried begins
    final CommandSyntaxException error; // an argument that failed where parsing stopped

    ParseResults(CommandContext<S> context, StringReader reader, List<CommandNode<S>> nodes, int start, CommandSyntaxException error) {
        this.context = context;
        this.reader = reader;
        this.nodes = nodes;
        this.start = start;
        this.error = error;
    }
}

// Stand-in for Brigadier's ArgumentBuilder: fluent base for building command tree nodes.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

@SuppressWarnings("unchecked")
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    final List<CommandNode<S>> children = new ArrayList<>();
    Command<S> command;
    Predicate<S> requirement = s -> true;

    /**
     * Without redirects here, then() never throws, unlike Brigadier once a redirect is set.
     */
    public T then(ArgumentBuilder<S, ?> argument) {
        children.add(argument.build());
        return (T) this;
    }

    public T executes(Command<S> command) {
        this.command = command;
        return (T) this;
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return (T) this;
    }

    public abstract CommandNode<S> build();

    <N extends CommandNode<S>> N withChildren(N node) {
        children.forEach(node::addChild);
        return node;
    }
}

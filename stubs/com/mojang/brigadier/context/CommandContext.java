// Stand-in for Brigadier's CommandContext: the source and parsed arguments handed to a command.
package com.mojang.brigadier.context;

import java.util.Map;

public final class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() { return source; }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        // Missing and mistyped arguments share one message here; Brigadier gives them different
        // ones.
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("No " + clazz.getSimpleName() + " argument '" + name + "' on this command");
        }
        return clazz.cast(value);
    }
}

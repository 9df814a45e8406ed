// Stand-in for Minecraft's text Component.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** The plain text of this component and its siblings. */
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();
}

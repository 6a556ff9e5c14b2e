// Stand-in for brigadier: the nameless root of a command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super("", null, s -> true);
    }

    @Override
    public void parse(StringReader reader, CommandContextBuilder<S> context) {
    }
}

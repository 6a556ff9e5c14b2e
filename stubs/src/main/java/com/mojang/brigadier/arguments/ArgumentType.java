// Stand-in for brigadier: parser for the value of a command argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** Reads the argument at the reader's cursor, leaving the cursor after it. */
    T parse(StringReader reader) throws CommandSyntaxException;
}

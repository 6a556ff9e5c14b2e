// Stand-in for brigadier: identifies the kind of a CommandSyntaxException.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}

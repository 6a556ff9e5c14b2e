// Stand-in for brigadier: a user-facing message (Minecraft's Component implements it).
package com.mojang.brigadier;

public interface Message {
    String getString();
}

// Stand-in for Brigadier's com.mojang.brigadier.Message (a text an exception or tooltip carries).
package com.mojang.brigadier;

public interface Message {
    String getString();
}

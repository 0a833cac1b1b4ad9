// Stand-in for Minecraft's net.minecraft.client.gui.components.ChatComponent (the chat box): keeps each
// message's plain text.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<String> messages = new ArrayList<>();
    private int read;

    public void addMessage(Component message) {
        messages.add(message.getString());
    }

    /** Stand-in helper: the messages added since the last call. */
    public List<String> takeNewMessages() {
        List<String> fresh = List.copyOf(messages.subList(read, messages.size()));
        read = messages.size();
        return fresh;
    }
}

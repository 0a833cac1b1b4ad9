// Stand-in for Minecraft's net.minecraft.network.chat.ClickEvent (what clicking a piece of chat does).
package net.minecraft.network.chat;

public class ClickEvent {
    /**
     * Only three actions; the game's enum also has OPEN_URL, OPEN_FILE and CHANGE_PAGE.
     */
    public enum Action {
        RUN_COMMAND,
        SUGGEST_COMMAND,
        COPY_TO_CLIPBOARD
    }

    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ClickEvent event && event.action == action && event.value.equals(value);
    }

    @Override
    public int hashCode() {
        return 31 * action.hashCode() + value.hashCode();
    }

    @Override
    public String toString() {
        return "ClickEvent{action=" + action + ", value='" + value + "'}";
    }
}

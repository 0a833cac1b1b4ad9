// Stand-in for Minecraft's net.minecraft.network.chat.HoverEvent (what hovering over a piece of chat shows).
package net.minecraft.network.chat;

public class HoverEvent {
    public static final class Action<T> {
        /**
         * SHOW_TEXT is the only action here; the game also has SHOW_ITEM and SHOW_ENTITY.
         */
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");

        private final String name;

        private Action(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "<action " + name + ">";
        }
    }

    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() {
        return action;
    }

    // The value when the event is of the given action, else null.
    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> expected) {
        return action == expected ? (T) value : null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HoverEvent event && event.action == action && event.value.equals(value);
    }

    @Override
    public int hashCode() {
        return 31 * action.hashCode() + value.hashCode();
    }

    @Override
    public String toString() {
        return "HoverEvent{action=" + action + ", value=" + value + "}";
    }
}

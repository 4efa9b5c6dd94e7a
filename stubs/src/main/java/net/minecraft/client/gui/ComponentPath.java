// Stand-in for the game's ComponentPath: a chain from a container down to one listener, used to
// move keyboard focus along it.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;

public interface ComponentPath {
    GuiEventListener component();

    /** Focuses (or unfocuses) every link of the path; each container records its focused child. */
    void applyFocus(boolean focused);

    static ComponentPath leaf(GuiEventListener component) {
        return new Leaf(component);
    }

    static ComponentPath path(ContainerEventHandler container, ComponentPath childPath) {
        return new Path(container, childPath);
    }

    record Leaf(GuiEventListener component) implements ComponentPath {
        @Override
        public void applyFocus(boolean focused) {
            component.setFocused(focused);
        }
    }

    record Path(ContainerEventHandler component, ComponentPath childPath) implements ComponentPath {
        @Override
        public void applyFocus(boolean focused) {
            component.setFocused(focused ? childPath.component() : null);
            component.setFocused(focused);
            childPath.applyFocus(focused);
        }
    }
}

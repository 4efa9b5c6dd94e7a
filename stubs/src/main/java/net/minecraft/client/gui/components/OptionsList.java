// Stand-in for the game's OptionsList: the scrolling rows of an options screen. A row holds one
// full-width widget or two half-width ones; option rows remember which widget shows which option.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public class OptionsList extends AbstractWidget implements ContainerEventHandler {
    public static final int ROW_HEIGHT = 25;
    public static final int BIG_WIDTH = 310;
    public static final int SMALL_WIDTH = 150;

    private final Minecraft minecraft;
    private final List<Entry> entries = new ArrayList<>();
    private GuiEventListener focused;
    private double scrollAmount;

    public OptionsList(Minecraft minecraft, int width, int top, int height) {
        super(0, top, width, height, Component.empty());
        this.minecraft = minecraft;
    }

    public void addHeader(Component title) {
        add(Map.of(), new StringWidget(minecraft.font.width(title), 20, title, minecraft.font));
    }

    public void addBig(OptionInstance<?> option) {
        add(Map.of(option, option.createButton(minecraft.options, 0, 0, BIG_WIDTH)));
    }

    public void addBig(AbstractWidget widget) {
        add(Map.of(), widget);
    }

    public void addSmall(OptionInstance<?> left, OptionInstance<?> right) {
        Map<OptionInstance<?>, AbstractWidget> row = new LinkedHashMap<>();
        row.put(left, left.createButton(minecraft.options, 0, 0, SMALL_WIDTH));
        if (right != null) {
            row.put(right, right.createButton(minecraft.options, 0, 0, SMALL_WIDTH));
        }
        add(row);
    }

    public void addSmall(OptionInstance<?> only) {
        addSmall(only, null);
    }

    public void addSmall(AbstractWidget left, AbstractWidget right) {
        if (right == null) {
            add(Map.of(), left);
        } else {
            add(Map.of(), left, right);
        }
    }

    private void add(Map<OptionInstance<?>, AbstractWidget> options) {
        add(options, options.values().toArray(AbstractWidget[]::new));
    }

    private void add(Map<OptionInstance<?>, AbstractWidget> options, AbstractWidget... widgets) {
        entries.add(new Entry(List.of(widgets), Map.copyOf(options)));
        layout();
    }

    /** The widget that shows {@code option}, or null when no row holds it. */
    public AbstractWidget findOption(OptionInstance<?> option) {
        for (Entry entry : entries) {
            AbstractWidget widget = entry.options.get(option);
            if (widget != null) {
                return widget;
            }
        }
        return null;
    }

    public double scrollAmount() {
        return scrollAmount;
    }

    public int maxScrollAmount() {
        return Math.max(0, entries.size() * ROW_HEIGHT + 4 - getHeight());
    }

    /**
     * Only code scrolls the list in this stub, unlike the game's list, which the mouse wheel and
     * the scrollbar drag also move.
     */
    public void setScrollAmount(double amount) {
        scrollAmount = Math.clamp(amount, 0.0, maxScrollAmount());
        layout();
    }

    /** Places the rows from the top, less the scroll: one widget centred, two side by side. */
    private void layout() {
        int centre = getX() + getWidth() / 2;
        for (int i = 0; i < entries.size(); i++) {
            int y = getY() + 4 + i * ROW_HEIGHT - (int) scrollAmount;
            List<AbstractWidget> row = entries.get(i).children;
            if (row.size() == 1) {
                row.getFirst().setPosition(centre - row.getFirst().getWidth() / 2, y);
            } else {
                row.get(0).setPosition(centre - BIG_WIDTH / 2, y);
                row.get(1).setPosition(centre + BIG_WIDTH / 2 - row.get(1).getWidth(), y);
            }
        }
    }

    @Override
    public List<Entry> children() {
        return entries;
    }

    @Override
    public GuiEventListener getFocused() {
        return focused;
    }

    @Override
    public void setFocused(GuiEventListener child) {
        if (focused != null && focused != child) {
            focused.setFocused(false);
        }
        focused = child;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return isMouseOver(mouseX, mouseY) && ContainerEventHandler.super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return ContainerEventHandler.super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode) {
        return ContainerEventHandler.super.keyPressed(keyCode);
    }

    /** One row of the list. */
    public static final class Entry extends AbstractContainerEventHandler {
        private final List<AbstractWidget> children;
        private final Map<OptionInstance<?>, AbstractWidget> options;

        Entry(List<AbstractWidget> children, Map<OptionInstance<?>, AbstractWidget> options) {
            this.children = children;
            this.options = options;
        }

        @Override
        public List<AbstractWidget> children() {
            return children;
        }
    }
}

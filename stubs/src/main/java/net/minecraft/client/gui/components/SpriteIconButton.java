// Stand-in for the game's SpriteIconButton: a button drawn as a GUI sprite, optionally with no text.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class SpriteIconButton extends Button {
    private final Identifier sprite;
    private final int spriteWidth;
    private final int spriteHeight;
    private final boolean iconOnly;

    private SpriteIconButton(int width, int height, Component message, OnPress onPress, Identifier sprite,
            int spriteWidth, int spriteHeight, boolean iconOnly) {
        super(0, 0, width, height, message, onPress);
        this.sprite = sprite;
        this.spriteWidth = spriteWidth;
        this.spriteHeight = spriteHeight;
        this.iconOnly = iconOnly;
    }

    public static Builder builder(Component message, OnPress onPress, boolean iconOnly) {
        return new Builder(message, onPress, iconOnly);
    }

    public Identifier sprite() {
        return sprite;
    }

    /** True when the button shows only its icon; the message is then its name and tooltip. */
    public boolean iconOnly() {
        return iconOnly;
    }

    @Override
    public String toString() {
        return "SpriteIconButton[" + sprite + " " + spriteWidth + "x" + spriteHeight + ", " + getMessage().getString() + "]";
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private final boolean iconOnly;
        private Identifier sprite;
        private int spriteWidth;
        private int spriteHeight;
        private int width = DEFAULT_WIDTH;
        private int height = DEFAULT_HEIGHT;
        private boolean tooltip;

        private Builder(Component message, OnPress onPress, boolean iconOnly) {
            this.message = message;
            this.onPress = onPress;
            this.iconOnly = iconOnly;
        }

        public Builder sprite(Identifier sprite, int width, int height) {
            this.sprite = sprite;
            this.spriteWidth = width;
            this.spriteHeight = height;
            return this;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** The message becomes the tooltip too. */
        public Builder withTootip() {
            this.tooltip = true;
            return this;
        }

        /**
         * With no sprite set, build gives a button whose sprite is null in this stub, unlike the
         * game, which throws.
         */
        public SpriteIconButton build() {
            SpriteIconButton button = new SpriteIconButton(width, height, message, onPress, sprite, spriteWidth,
                    spriteHeight, iconOnly);
            if (tooltip) {
                button.setTooltip(Tooltip.create(message));
            }
            return button;
        }
    }
}

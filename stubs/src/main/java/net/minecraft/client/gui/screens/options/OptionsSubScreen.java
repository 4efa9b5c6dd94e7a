// Stand-in for the game's OptionsSubScreen: an options page with a scrolling list, a Done button,
// and a parent screen it returns to.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public abstract class OptionsSubScreen extends Screen {
    /** Room above the list for the title, and below it for the Done button. */
    private static final int HEADER = 32;
    private static final int FOOTER = 32;

    protected final Screen lastScreen;
    protected final Options options;
    protected OptionsList list;

    protected OptionsSubScreen(Screen lastScreen, Options options, Component title) {
        super(title);
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void init() {
        list = new OptionsList(minecraft, width, HEADER, height - HEADER - FOOTER);
        addOptions();
        addRenderableWidget(list);
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(width / 2 - 100, height - 26, 200, 20).build());
    }

    protected abstract void addOptions();

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }
}

package com.github.manolo8.darkbot.core.objects.facades;

import com.github.manolo8.darkbot.Main;
import eu.darkbot.api.game.items.ItemFlag;
import eu.darkbot.api.game.items.SelectableItem;

/** Stand-in for the DarkBot host program: the slot bars, where items are used. */
public final class SlotBarsProxy {
    public boolean useItem(SelectableItem item, double forMillis, ItemFlag... flags) {
        Main.record("useItem " + item.getClass().getSimpleName() + " " + item + " " + forMillis);
        return true;
    }
}

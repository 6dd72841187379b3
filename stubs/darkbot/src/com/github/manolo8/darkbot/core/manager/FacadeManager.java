package com.github.manolo8.darkbot.core.manager;

import com.github.manolo8.darkbot.core.objects.facades.SettingsProxy;
import com.github.manolo8.darkbot.core.objects.facades.SlotBarsProxy;

/** Stand-in for the DarkBot host program: the game's slot bars and key settings. */
public final class FacadeManager {
    public final SlotBarsProxy slotBars = new SlotBarsProxy();
    public final SettingsProxy settings = new SettingsProxy();
}

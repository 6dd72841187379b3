package com.github.manolo8.darkbot.core.objects.facades;

import com.github.manolo8.darkbot.Main;

/** Stand-in for the DarkBot host program: the game's key binds. */
public final class SettingsProxy {
    public enum KeyBind { PET_COMBO_REPAIR, ACTIVE_PET, ATTACK_LASER }

    public boolean pressKeybind(KeyBind key) {
        Main.record("pressKeybind " + key);
        return true;
    }
}

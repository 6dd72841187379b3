package com.github.manolo8.darkbot.core.manager;

import com.github.manolo8.darkbot.core.entities.Player;

/** Stand-in for the DarkBot host program: the hero's own ship. */
public final class HeroManager extends Player {
}

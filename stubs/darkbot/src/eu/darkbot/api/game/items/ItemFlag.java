package eu.darkbot.api.game.items;

/** Stand-in for the DarkBot plugin API: flags for using an item (the bridge passes none). */
public enum ItemFlag {
}

package com.github.manolo8.darkbot.core.manager;

import com.github.manolo8.darkbot.Main;
import com.github.manolo8.darkbot.core.entities.Entity;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the DarkBot host program: the map's entities and its target by address. */
public final class MapManager {
    public final EntityList entities = new EntityList();

    public boolean setTarget(long address) {
        Main.record("setTarget " + address);
        for (Entity e : entities.all) if (e.address == address) return true;
        return false;
    }

    public static final class EntityList {
        public final List<Entity> players = new ArrayList<Entity>();
        public final List<Entity> npcs = new ArrayList<Entity>();
        public final List<Entity> pets = new ArrayList<Entity>();
        public final List<Entity> all = new ArrayList<Entity>();
    }
}

package com.github.manolo8.darkbot.core.entities;

/** Stand-in for the DarkBot host program: an NPC. */
public final class Npc extends Entity {
    public int npcId;

    public int getNpcId() { return npcId; }
}

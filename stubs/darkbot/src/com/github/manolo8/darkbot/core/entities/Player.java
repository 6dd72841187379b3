package com.github.manolo8.darkbot.core.entities;

/** Stand-in for the DarkBot host program: a player ship. */
public class Player extends Entity {
    public int shipId;

    public int getShipId() { return shipId; }
}

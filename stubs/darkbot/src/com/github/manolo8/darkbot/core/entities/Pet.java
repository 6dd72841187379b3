package com.github.manolo8.darkbot.core.entities;

/** Stand-in for the DarkBot host program: a P.E.T.; owner id 0 when its owner is not known. */
public final class Pet extends Entity {
    public int ownerId;

    public int getOwnerId() { return ownerId; }
}

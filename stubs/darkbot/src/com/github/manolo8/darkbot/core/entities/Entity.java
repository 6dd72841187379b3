package com.github.manolo8.darkbot.core.entities;

import com.github.manolo8.darkbot.Main;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the DarkBot host program: an entity on the map, with what the bridge reads of it. */
public class Entity {
    public int id;
    public long address;
    public boolean invisible;
    public final PlayerInfo playerInfo = new PlayerInfo();
    public final LocationInfo locationInfo = new LocationInfo();
    public final Health health = new Health();
    public final List<Integer> effects = new ArrayList<Integer>();

    public int getId() { return id; }
    public PlayerInfo getEntityInfo() { return playerInfo; }
    public LocationInfo getLocationInfo() { return locationInfo; }
    public Health getHealth() { return health; }
    public boolean isInvisible() { return invisible; }
    public List<Integer> getEffects() { return effects; }

    public boolean trySelect(boolean tryAttack) {
        // This stub only records the call and always returns true, unlike DarkBot, which tries to
        // select the entity in the game and can fail.
        Main.record("trySelect " + id + " " + tryAttack);
        return true;
    }

    public static final class PlayerInfo {
        public String username;
        public String clanTag;
        public int factionId;
        public boolean enemy;

        public boolean isEnemy() { return enemy; }
        public String getUsername() { return username; }
        public String getClanTag() { return clanTag; }
        public int getFaction() { return factionId; }
        // The world file names no clan id and no diplomacy.
        public int getClanId() { return 0; }
        public String getClanDiplomacy() { return null; }
    }

    public static final class LocationInfo {
        public final Location now = new Location();

        public Location getCurrent() { return now; }
    }

    public static final class Location {
        public double x;
        public double y;

        public double getX() { return x; }
        public double getY() { return y; }
    }

    public static final class Health {
        public int hp;
        public int maxHp;
        public int shield;
        public int maxShield;

        public int getHp() { return hp; }
        public int getMaxHp() { return maxHp; }
        public int getShield() { return shield; }
        public int getMaxShield() { return maxShield; }
    }
}

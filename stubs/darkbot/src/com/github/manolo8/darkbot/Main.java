package com.github.manolo8.darkbot;

import com.github.manolo8.darkbot.core.entities.Entity;
import com.github.manolo8.darkbot.core.entities.Npc;
import com.github.manolo8.darkbot.core.entities.Pet;
import com.github.manolo8.darkbot.core.entities.Player;
import com.github.manolo8.darkbot.core.manager.FacadeManager;
import com.github.manolo8.darkbot.core.manager.HeroManager;
import com.github.manolo8.darkbot.core.manager.MapManager;
import eu.darkbot.api.PluginAPI;
import eu.darkbot.api.managers.PetAPI;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the DarkBot host program (not the real bot): holds a world read from a text file, as the bridge
 * reads it by reflection, and prints each call that the bridge makes into it.
 */
public final class Main {
    public static volatile Main INSTANCE;

    public HeroManager hero;
    public final MapManager mapManager = new MapManager();
    public final PluginAPI pluginAPI = new PluginAPI();
    public final FacadeManager facadeManager = new FacadeManager();
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void main(String[] args) throws Exception {
        load(Paths.get(args[0]));
        System.out.println("world loaded: " + args[0]);
        // This stub's main only loads the world and then idles until the process is stopped,
        // unlike DarkBot's, which starts the bot itself.
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Reads the world file (format in the README) and makes it {@link #INSTANCE}. */
    public static Main load(Path world) throws IOException {
        Main m = new Main();
        MapManager.EntityList list = m.mapManager.entities;
        for (String line : Files.readAllLines(world, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            String[] c = line.split("\\|", -1);
            for (int i = 0; i < c.length; i++) c[i] = c[i].trim();
            if ("petapi".equals(c[0])) {
                PetAPI pet = m.pluginAPI.petAPI;
                pet.active = "1".equals(c[1]);
                pet.repaired = "1".equals(c[2]);
                pet.repairCount = Integer.parseInt(c[3]);
                pet.gear = c[4];
                continue;
            }
            Entity e;
            if ("hero".equals(c[0])) e = m.hero = new HeroManager();
            else if ("player".equals(c[0])) list.players.add(e = new Player());
            else if ("npc".equals(c[0])) list.npcs.add(e = new Npc());
            else if ("pet".equals(c[0])) list.pets.add(e = new Pet());
            else throw new IOException("unknown kind: " + line);
            list.all.add(e);
            e.id = Integer.parseInt(c[1]);
            // Addresses are made up from load order, 0x10000 apart (the third entity gets
            // 0x30000), unlike DarkBot, where an entity's address is where the game keeps that
            // object in memory.
            e.address = 0x10000L * list.all.size();
            e.playerInfo.username = c[2];
            e.playerInfo.clanTag = c[3];
            e.playerInfo.factionId = Integer.parseInt(c[4]);
            e.locationInfo.now.x = Double.parseDouble(c[5]);
            e.locationInfo.now.y = Double.parseDouble(c[6]);
            e.playerInfo.enemy = "1".equals(c[7]);
            e.invisible = "1".equals(c[8]);
            if (e instanceof Player) ((Player) e).shipId = Integer.parseInt(c[9]);
            if (e instanceof Npc) ((Npc) e).npcId = Integer.parseInt(c[9]);
            if (e instanceof Pet) ((Pet) e).ownerId = Integer.parseInt(c[10]);
            e.health.hp = Integer.parseInt(c[11]);
            e.health.maxHp = Integer.parseInt(c[12]);
            e.health.shield = Integer.parseInt(c[13]);
            e.health.maxShield = Integer.parseInt(c[14]);
            for (String id : c[15].split("[ ,]+")) if (!id.isEmpty()) e.effects.add(Integer.parseInt(id));
        }
        INSTANCE = m;
        return m;
    }

    /** Prints a call that the bridge made into the bot, and keeps it in {@link #calls}. */
    public static void record(String call) {
        System.out.println(call);
        INSTANCE.calls.add(call);
    }
}

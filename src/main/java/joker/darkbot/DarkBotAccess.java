package joker.darkbot;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * DarkBot bridge runtime.
 *
 * Reads DarkBot state and triggers actions through reflection on the loaded bot classes.
 */
public final class DarkBotAccess {

    private final Instrumentation inst;
    private volatile Object main;
    private volatile Object attackApi;
    private volatile Object petApi;

    public DarkBotAccess(Instrumentation inst) {
        this.inst = inst;
    }

    public Map<String, Object> status() {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        Object m = getMain();
        out.put("mainFound", m != null);
        out.put("attackApiFound", getAttackApi(m) != null);
        out.put("petApiFound", getPetApi(m) != null);
        out.put("agentMode", "V11-InvisiblePlayer");
        return out;
    }

    public Map<String, Object> snapshot() {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        Object m = getMain();
        out.put("ok", m != null);
        out.put("bridge", "JokerDarkBotBridge");
        out.put("version", "V11-InvisiblePlayer");
        out.put("time", System.currentTimeMillis());

        if (m == null) {
            out.put("state", "WAIT_DARKBOT_MAIN");
            return out;
        }

        Object hero = Reflect.field(m, "hero");
        Object mapManager = Reflect.field(m, "mapManager");
        Object entities = Reflect.field(mapManager, "entities");

        out.put("state", "READY");
        out.put("hero", entityMap(hero, "hero"));
        out.put("petStatus", petStatusMap(m));

        Map<String, Object> counts = new LinkedHashMap<String, Object>();
        List<Map<String, Object>> entityList = new ArrayList<Map<String, Object>>();

        addEntities(entityList, counts, entities, "players", "player");
        addEntities(entityList, counts, entities, "npcs", "npc");
        addEntities(entityList, counts, entities, "pets", "pet");

        out.put("counts", counts);
        out.put("entities", entityList);
        return out;
    }

    public Map<String, Object> action(Map<String, String> q) {
        String cmd = first(q, "cmd", "action", "type");
        if (cmd.isEmpty()) cmd = "status";

        if ("snapshot".equalsIgnoreCase(cmd)) return snapshot();
        if ("status".equalsIgnoreCase(cmd)) {
            Map<String, Object> s = new LinkedHashMap<String, Object>();
            s.put("ok", true);
            s.put("status", status());
            return s;
        }

        Object m = getMain();
        if (m == null) return Json.err("no_darkbot", "Main.INSTANCE não encontrado");

        if ("pet_status".equalsIgnoreCase(cmd)) {
            Map<String, Object> out = ok("pet_status");
            out.putAll(petStatusMap(m));
            return out;
        }

        if ("pet_repair".equalsIgnoreCase(cmd)) {
            boolean pressed = pressKeybind(m, "PET_COMBO_REPAIR");
            Map<String, Object> out = ok(pressed ? "pet_repair_key_sent" : "pet_repair_key_failed");
            out.put("pressed", pressed);
            out.putAll(petStatusMap(m));
            return out;
        }

        if ("pet_activate".equalsIgnoreCase(cmd) || "pet_active".equalsIgnoreCase(cmd)) {
            boolean pressed = pressKeybind(m, "ACTIVE_PET");
            Map<String, Object> out = ok(pressed ? "pet_activate_key_sent" : "pet_activate_key_failed");
            out.put("pressed", pressed);
            out.putAll(petStatusMap(m));
            return out;
        }

        if ("ability_catalog".equalsIgnoreCase(cmd) || "detect_abilities".equalsIgnoreCase(cmd)) {
            return abilityCatalog(m);
        }

        if ("use_ability".equalsIgnoreCase(cmd) || "ability".equalsIgnoreCase(cmd)) {
            String ability = first(q, "ability", "name", "id", "value");
            if (ability.isEmpty()) return Json.err("missing_ability", "Parametro ability vazio");
            return useAbility(m, ability);
        }

        Map<String, Object> itemOut = tryItemAction(m, cmd);
        if (itemOut != null) return itemOut;

        Object target = null;
        String targetType = "entity";
        double maxDistance = doubleParam(q, "maxDistance", 0);

        if ("attack_npc".equalsIgnoreCase(cmd) || "npc".equalsIgnoreCase(cmd)) {
            target = findNpc(
                m,
                first(q, "npcList", "names", "name"),
                first(q, "npcIds", "ids", "typeIds"),
                maxDistance
            );
            targetType = "npc";
            if (target == null) {
                Map<String, Object> out = Json.err("no_listed_npc", "Nenhum NPC da lista/range encontrado; não vou atacar alien fora da lista");
                out.put("blocked", true);
                out.put("maxDistance", maxDistance);
                return out;
            }
        } else if ("attack_player".equalsIgnoreCase(cmd) || "attack_enemy".equalsIgnoreCase(cmd) || "enemy".equalsIgnoreCase(cmd)) {
            boolean includeInvisible = boolParam(q, "includeInvisible", true);
            target = findEnemyPlayer(m, q, maxDistance, includeInvisible);
            targetType = "player";
            if (target == null) {
                Map<String, Object> out = Json.err("no_enemy", "Nenhum player inimigo válido no range fora da whitelist");
                out.put("blocked", true);
                out.put("maxDistance", maxDistance);
                out.put("includeInvisible", includeInvisible);
                return out;
            }
        } else if ("attack_pet".equalsIgnoreCase(cmd) || "pet".equalsIgnoreCase(cmd)) {
            target = findPet(m, maxDistance);
            targetType = "pet";
            if (target == null) {
                Map<String, Object> out = Json.err("no_pet", "Nenhum PET válido no range encontrado");
                out.put("blocked", true);
                out.put("maxDistance", maxDistance);
                return out;
            }
        } else {
            return Json.err("unknown_cmd", "cmd desconhecido: " + cmd);
        }

        String mode = first(q, "mode", "attackMode");
        if (mode.isEmpty()) mode = "wrapper_only";

        Map<String, Object> out = setTargetMode(m, target, mode);
        out.put("mode", mode);
        out.put("maxDistance", maxDistance);
        out.put("target", targetMini(targetType, target));
        if ("player".equals(targetType)) out.put("relation", relationMap(target));
        return out;
    }

    // Pet API
    private Map<String, Object> petStatusMap(Object m) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        try {
            Object petApi = getPetApi(m);
            out.put("available", petApi != null);
            if (petApi == null) return out;
            out.put("active", Reflect.boolVal(Reflect.call(petApi, "isActive"), false));
            out.put("repaired", Reflect.boolVal(Reflect.call(petApi, "isRepaired"), true));
            out.put("repairCount", Reflect.intVal(Reflect.call(petApi, "getRepairCount"), 0));
            Object gear = Reflect.call(petApi, "getGear");
            out.put("gear", gear == null ? "" : String.valueOf(gear));
            return out;
        } catch (Throwable t) {
            out.put("available", false);
            out.put("error", String.valueOf(t));
            return out;
        }
    }

    private Object getPetApi(Object m) {
        Object cached = petApi;
        if (cached != null) return cached;
        if (m == null) return null;
        try {
            Object pluginApi = Reflect.field(m, "pluginAPI");
            if (pluginApi == null) return null;
            Class<?> apiType = null;
            ClassLoader cl = m.getClass().getClassLoader();
            try { apiType = Class.forName("eu.darkbot.api.managers.PetAPI", false, cl); } catch (Throwable ignored) {}
            if (apiType == null) return null;

            Method[] methods = pluginApi.getClass().getMethods();
            for (int i = 0; i < methods.length; i++) {
                Method mm = methods[i];
                if (!mm.getName().equals("requireAPI") || mm.getParameterCount() != 1) continue;
                mm.setAccessible(true);
                Object out = mm.invoke(pluginApi, apiType);
                if (out != null) {
                    petApi = out;
                    return out;
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // Attack/focus wrapper API
    private Map<String, Object> setTargetMode(Object m, Object target, String mode) {
        String cleanMode = mode == null ? "wrapper_only" : mode.toLowerCase(Locale.ROOT);

        // Default mode: only hand the target's address to DarkBot's map manager.
        if ("wrapper_only".equals(cleanMode) || "wrapper".equals(cleanMode)) {
            boolean wrapperOk = setMapTarget(m, target);
            Map<String, Object> out = ok(wrapperOk ? "wrapper_target_set" : "wrapper_target_failed");
            out.put("wrapperOk", wrapperOk);
            return out;
        }

        if ("settarget_only".equals(cleanMode)) {
            Object attack = getAttackApi(m);
            if (attack == null) return Json.err("no_attack_api", "AttackAPI não encontrado");
            try {
                invokeOneArg(attack, "setTarget", target);
                return ok("settarget_only");
            } catch (Throwable t) {
                return Json.err("settarget_error", String.valueOf(t));
            }
        }

        if ("select_only".equals(cleanMode)) {
            Reflect.call(target, "trySelect", false);
            return ok("select_only");
        }

        if ("direct".equals(cleanMode)) {
            Reflect.call(target, "trySelect", false);
            pressKeybind(m, "ATTACK_LASER");
            return ok("direct_select_ctrl");
        }

        return Json.err("disabled_mode", "Modo removido nesta build: " + mode);
    }

    private boolean setMapTarget(Object m, Object target) {
        try {
            Object mapManager = Reflect.field(m, "mapManager");
            if (mapManager == null || target == null) return false;

            Object addrField = Reflect.field(target, "address");
            long addr = 0L;
            if (addrField instanceof Number) addr = ((Number) addrField).longValue();

            Object getter = Reflect.call(target, "getAddress");
            if (addr == 0L && getter instanceof Number) addr = ((Number) getter).longValue();
            if (addr == 0L) return false;

            List<Method> methods = allMethods(mapManager.getClass());
            for (Method mm : methods) {
                if (!mm.getName().equals("setTarget") || mm.getParameterCount() != 1) continue;
                try {
                    mm.setAccessible(true);
                    Object res = mm.invoke(mapManager, addr);
                    return Reflect.boolVal(res, false);
                } catch (Throwable ignored) {}
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Item/ability API
    private Map<String, Object> tryItemAction(Object m, String cmd) {
        String key = cmd.toLowerCase(Locale.ROOT).replace("-", "_");

        if (key.equals("use_emp") || key.equals("emp")) return useSelectable(m, "Special", "EMP_01", 30000);
        if (key.equals("use_ish") || key.equals("ish")) return useSelectable(m, "Special", "ISH_01", 30000);
        if (key.equals("pet_link") || key.equals("petlink") || key.equals("use_petlink")) return useSelectable(m, "Pet", "G_HPL1", 5000);

        if (key.equals("laser_ucb") || key.equals("ucb")) return useSelectable(m, "Laser", "UCB_100", 200);
        if (key.equals("laser_mcb") || key.equals("mcb")) return useSelectable(m, "Laser", "MCB_50", 200);
        if (key.equals("laser_abl") || key.equals("abl") || key.equals("a_bl")) return useSelectable(m, "Laser", "A_BL", 200);
        if (key.equals("laser_rsb") || key.equals("rsb")) return useSelectable(m, "Laser", "RSB_75", 900);
        if (key.equals("laser_rcb") || key.equals("rcb")) return useSelectable(m, "Laser", "RCB_140", 900);
        if (key.equals("laser_pib") || key.equals("pib")) return useSelectable(m, "Laser", "PIB_100", 900);

        if (key.equals("tech_repair") || key.equals("repairbot")) return useSelectable(m, "Tech", "BATTLE_REPAIR_BOT2", 5000);
        if (key.equals("tech_shield") || key.equals("shieldbackup")) return useSelectable(m, "Tech", "SHIELD_BACKUP2", 5000);
        if (key.equals("tech_energy") || key.equals("energyleech")) return useSelectable(m, "Tech", "ENERGY_LEECH", 5000);
        if (key.equals("tech_chain") || key.equals("chain")) return useSelectable(m, "Tech", "CHAIN_IMPULSE", 5000);
        if (key.equals("tech_speed") || key.equals("speedburst")) return useSelectable(m, "Tech", "SPEED_BURST", 5000);

        return null;
    }

    private Map<String, Object> useAbility(Object m, String rawAbility) {
        String abilityName = normalizeAbilityConstant(rawAbility);
        if (abilityName.isEmpty()) return Json.err("missing_ability", "Ability vazia");
        return useSelectable(m, "Ability", abilityName, 2000);
    }

    private Map<String, Object> abilityCatalog(Object m) {
        Map<String, Object> out = ok("ability_catalog");
        List<Map<String, Object>> abilities = new ArrayList<Map<String, Object>>();
        try {
            Class<?> abilityType = Class.forName(
                "eu.darkbot.api.game.items.SelectableItem$Ability",
                false,
                m.getClass().getClassLoader()
            );
            Object[] constants = abilityType.getEnumConstants();
            if (constants != null) {
                for (Object c : constants) {
                    Map<String, Object> item = new LinkedHashMap<String, Object>();
                    item.put("name", ((Enum<?>) c).name());
                    item.put("id", Reflect.str(Reflect.call(c, "getId")));
                    abilities.add(item);
                }
            }
            out.put("abilities", abilities);
            out.put("count", abilities.size());
            return out;
        } catch (Throwable t) {
            return Json.err("ability_catalog_error", String.valueOf(t));
        }
    }

    private Map<String, Object> useSelectable(Object m, String enumName, String constantName, double duration) {
        try {
            Object facade = Reflect.field(m, "facadeManager");
            Object slotBars = Reflect.field(facade, "slotBars");
            if (slotBars == null) return Json.err("no_slotbars", "SlotBarsProxy não encontrado");

            Class<?> cls = Class.forName(
                "eu.darkbot.api.game.items.SelectableItem$" + enumName,
                false,
                m.getClass().getClassLoader()
            );
            Enum<?> selectable = Enum.valueOf(cls.asSubclass(Enum.class), constantName);

            Class<?> flagType = Class.forName("eu.darkbot.api.game.items.ItemFlag", false, m.getClass().getClassLoader());
            Object emptyFlags = Array.newInstance(flagType, 0);

            Object result = null;
            boolean invoked = false;
            Throwable failure = null;
            List<Method> methods = allMethods(slotBars.getClass());

            for (Method mm : methods) {
                if (!mm.getName().equals("useItem") || mm.getParameterCount() != 3) continue;
                try {
                    mm.setAccessible(true);
                    result = mm.invoke(slotBars, selectable, duration, emptyFlags);
                    invoked = true;
                    break;
                } catch (Throwable e) { failure = e; }
            }

            // Fallback to the two-argument variants when the timed call gave nothing
            if (result == null) {
                for (Method mm : methods) {
                    if ((!mm.getName().equals("useItem") && !mm.getName().equals("useItemInternal")) || mm.getParameterCount() != 2) continue;
                    try {
                        mm.setAccessible(true);
                        result = mm.invoke(slotBars, selectable, emptyFlags);
                        invoked = true;
                        break;
                    } catch (Throwable e) { failure = e; }
                }
            }
            if (!invoked) return Json.err("item_error", enumName + "." + constantName + " -> " + failure);

            Map<String, Object> out = ok("item_used");
            out.put("item", enumName + "." + constantName);
            out.put("result", String.valueOf(result));
            return out;
        } catch (IllegalArgumentException e) {
            return Json.err("unknown_item", enumName + "." + constantName + " não existe");
        } catch (Throwable t) {
            return Json.err("item_error", enumName + "." + constantName + " -> " + t);
        }
    }

    // Low-level helpers
    private static List<Method> allMethods(Class<?> cls) {
        List<Method> out = new ArrayList<Method>();
        Method[] pub = cls.getMethods();
        for (int i = 0; i < pub.length; i++) out.add(pub[i]);
        Class<?> c = cls;
        while (c != null) {
            Method[] dec = c.getDeclaredMethods();
            for (int i = 0; i < dec.length; i++) out.add(dec[i]);
            c = c.getSuperclass();
        }
        return out;
    }

    private static Map<String, Object> ok(String message) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("ok", true);
        out.put("message", message);
        return out;
    }

    private void addEntities(List<Map<String, Object>> out, Map<String, Object> counts, Object entities, String field, String type) {
        int n = 0;
        for (Object o : Reflect.iterable(entities == null ? null : Reflect.field(entities, field))) {
            Map<String, Object> m = entityMap(o, type);
            if (m == null) continue;
            out.add(m);
            n++;
        }
        counts.put(type, n);
    }

    private Object getMain() {
        Object cached = main;
        if (cached != null) return cached;

        Class<?> mainClass = null;
        for (Class<?> c : inst.getAllLoadedClasses()) {
            if ("com.github.manolo8.darkbot.Main".equals(c.getName())) {
                mainClass = c;
                break;
            }
        }
        if (mainClass == null) return null;

        Object instance = Reflect.staticField(mainClass, "INSTANCE");
        if (instance != null) main = instance;
        return instance;
    }

    private Object getAttackApi(Object m) {
        Object cached = attackApi;
        if (cached != null) return cached;
        if (m == null) return null;
        try {
            Object pluginApi = Reflect.field(m, "pluginAPI");
            if (pluginApi == null) return null;
            Class<?> apiType = null;
            ClassLoader cl = m.getClass().getClassLoader();
            try { apiType = Class.forName("eu.darkbot.api.managers.AttackAPI", false, cl); } catch (Throwable ignored) {}
            if (apiType == null) return null;
            Method[] methods = pluginApi.getClass().getMethods();
            for (int i = 0; i < methods.length; i++) {
                Method mm = methods[i];
                if (mm.getName().equals("requireAPI") && mm.getParameterCount() == 1) {
                    mm.setAccessible(true);
                    Object out = mm.invoke(pluginApi, apiType);
                    if (out != null) {
                        attackApi = out;
                        return out;
                    }
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private boolean pressKeybind(Object m, String enumName) {
        try {
            Object facade = Reflect.field(m, "facadeManager");
            Object settings = Reflect.field(facade, "settings");
            if (settings == null) return false;
            Class<?> keyBindClass = Class.forName(
                "com.github.manolo8.darkbot.core.objects.facades.SettingsProxy$KeyBind",
                false,
                m.getClass().getClassLoader()
            );
            Enum<?> keyBind = Enum.valueOf(keyBindClass.asSubclass(Enum.class), enumName);
            List<Method> methods = allMethods(settings.getClass());
            for (Method mm : methods) {
                if (!mm.getName().equals("pressKeybind") || mm.getParameterCount() != 1) continue;
                try {
                    mm.setAccessible(true);
                    Object res = mm.invoke(settings, keyBind);
                    return Reflect.boolVal(res, true);
                } catch (Throwable ignored) {}
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void invokeOneArg(Object target, String name, Object arg) throws Exception {
        if (target == null) return;
        Method found = null;
        Method[] pub = target.getClass().getMethods();
        for (int i = 0; i < pub.length; i++) {
            Method mm = pub[i];
            if (mm.getName().equals(name) && mm.getParameterCount() == 1) {
                found = mm;
                break;
            }
        }
        if (found == null) {
            Class<?> c = target.getClass();
            while (c != null && found == null) {
                Method[] dec = c.getDeclaredMethods();
                for (int i = 0; i < dec.length; i++) {
                    Method mm = dec[i];
                    if (mm.getName().equals(name) && mm.getParameterCount() == 1) {
                        found = mm;
                        break;
                    }
                }
                c = c.getSuperclass();
            }
        }
        if (found != null) {
            found.setAccessible(true);
            found.invoke(target, arg);
        }
    }

    // Entity scanning
    private Object findNpc(Object m, String names, String ids, double maxDistance) {
        Set<String> wantedNames = normSet(names);
        Set<Integer> wantedIds = intSet(ids);
        if (wantedNames.isEmpty() && wantedIds.isEmpty()) return null;

        Object mapManager = Reflect.field(m, "mapManager");
        Object entities = Reflect.field(mapManager, "entities");
        Object npcs = entities == null ? null : Reflect.field(entities, "npcs");

        Object best = null;
        double bestD = Double.MAX_VALUE;
        Object hero = Reflect.field(m, "hero");

        for (Object npc : Reflect.iterable(npcs)) {
            if (npc == null) continue;
            String nm = norm(entityName(npc));
            int npcId = Reflect.intVal(Reflect.call(npc, "getNpcId"), 0);
            boolean nameOk = !wantedNames.isEmpty() && wantedNames.contains(nm);
            boolean idOk = !wantedIds.isEmpty() && wantedIds.contains(npcId);
            if (!nameOk && !idOk) continue;

            double d = distance(hero, npc);
            if (maxDistance > 0 && d > maxDistance) continue;
            if (best == null || d < bestD) {
                best = npc;
                bestD = d;
            }
        }
        return best;
    }

    private Object findEnemyPlayer(Object m, Map<String, String> q, double maxDistance, boolean includeInvisible) {
        // Whitelisted names/clans are skipped; when a blacklist is given, the nearest
        // blacklisted enemy is preferred over the nearest enemy overall.
        Set<String> whitePlayers = normSet(first(q, "whiteNames", "whitelistNames"));
        Set<String> whiteClans = normSet(first(q, "whiteClans", "whitelistClans"));
        Set<String> blackPlayers = normSet(first(q, "blackNames", "blacklistNames"));
        Set<String> blackClans = normSet(first(q, "blackClans", "blacklistClans"));
        boolean blacklistPriority = !blackPlayers.isEmpty() || !blackClans.isEmpty();

        Object mapManager = Reflect.field(m, "mapManager");
        Object entities = Reflect.field(mapManager, "entities");
        Object players = entities == null ? null : Reflect.field(entities, "players");
        Object hero = Reflect.field(m, "hero");

        Object bestAny = null;
        double bestAnyD = Double.MAX_VALUE;
        Object bestBlack = null;
        double bestBlackD = Double.MAX_VALUE;

        for (Object p : Reflect.iterable(players)) {
            if (p == null || p == hero) continue;
            if (!isEnemy(p)) continue;
            if (!includeInvisible && Reflect.boolVal(Reflect.call(p, "isInvisible"), false)) continue;

            String nm = norm(entityName(p));
            String clan = norm(clanTag(p));

            boolean whiteOk = (!whitePlayers.isEmpty() && whitePlayers.contains(nm))
                            || (!whiteClans.isEmpty() && whiteClans.contains(clan));
            if (whiteOk) continue;

            double d = distance(hero, p);
            if (maxDistance > 0 && d > maxDistance) continue;

            boolean blackOk = (!blackPlayers.isEmpty() && blackPlayers.contains(nm))
                            || (!blackClans.isEmpty() && blackClans.contains(clan));

            if (blackOk && d < bestBlackD) {
                bestBlack = p;
                bestBlackD = d;
            }

            if (d < bestAnyD) {
                bestAny = p;
                bestAnyD = d;
            }
        }

        if (blacklistPriority && bestBlack != null) return bestBlack;
        return bestAny;
    }

    private Object findPet(Object m, double maxDistance) {
        Object mapManager = Reflect.field(m, "mapManager");
        Object entities = Reflect.field(mapManager, "entities");
        Object pets = entities == null ? null : Reflect.field(entities, "pets");
        Object hero = Reflect.field(m, "hero");

        Object best = null;
        double bestD = Double.MAX_VALUE;
        for (Object p : Reflect.iterable(pets)) {
            if (p == null || !isEnemy(p)) continue;
            double d = distance(hero, p);
            if (maxDistance > 0 && d > maxDistance) continue;
            if (best == null || d < bestD) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    private static boolean isEnemy(Object entity) {
        return Reflect.boolVal(Reflect.call(Reflect.call(entity, "getEntityInfo"), "isEnemy"), false);
    }

    private static Map<String, Object> relationMap(Object entity) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        Object info = Reflect.call(entity, "getEntityInfo");
        out.put("name", entityName(entity));
        out.put("clanTag", info == null ? "" : Reflect.str(Reflect.call(info, "getClanTag")));
        out.put("clanId", info == null ? 0 : Reflect.intVal(Reflect.call(info, "getClanId"), 0));
        out.put("faction", info == null ? "" : Reflect.str(Reflect.call(info, "getFaction")));
        out.put("diplomacy", info == null ? "" : Reflect.str(Reflect.call(info, "getClanDiplomacy")));
        return out;
    }

    private static Map<String, Object> targetMini(String type, Object entity) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("kind", type);
        out.put("id", entityId(entity));
        out.put("name", entityName(entity));
        out.put("x", round(x(entity)));
        out.put("y", round(y(entity)));
        Object npcId = Reflect.call(entity, "getNpcId");
        if (npcId != null) out.put("npcId", Reflect.intVal(npcId, 0));
        Object shipId = Reflect.call(entity, "getShipId");
        if (shipId != null) out.put("shipId", Reflect.intVal(shipId, 0));
        return out;
    }

    private static Map<String, Object> entityMap(Object entity, String type) {
        if (entity == null) return null;
        Map<String, Object> m = targetMini(type, entity);
        m.put("class", entity.getClass().getName());
        m.put("enemy", isEnemy(entity));
        Object inv = Reflect.call(entity, "isInvisible");
        if (inv != null) m.put("invisible", Reflect.boolVal(inv, false));

        Object ei = Reflect.call(entity, "getEntityInfo");
        if (ei != null) {
            m.put("clanTag", Reflect.str(Reflect.call(ei, "getClanTag")));
            m.put("clanId", Reflect.intVal(Reflect.call(ei, "getClanId"), 0));
            m.put("faction", Reflect.str(Reflect.call(ei, "getFaction")));
            m.put("diplomacy", Reflect.str(Reflect.call(ei, "getClanDiplomacy")));
        }

        Object health = Reflect.call(entity, "getHealth");
        if (health != null) {
            m.put("hp", Reflect.intVal(Reflect.call(health, "getHp"), 0));
            m.put("maxHp", Reflect.intVal(Reflect.call(health, "getMaxHp"), 0));
            m.put("shield", Reflect.intVal(Reflect.call(health, "getShield"), 0));
            m.put("maxShield", Reflect.intVal(Reflect.call(health, "getMaxShield"), 0));
        }
        return m;
    }

    private static int entityId(Object entity) {
        return Reflect.intVal(Reflect.call(entity, "getId"), Reflect.intVal(Reflect.field(entity, "id"), 0));
    }

    private static String entityName(Object entity) {
        String n = Reflect.str(Reflect.call(Reflect.call(entity, "getEntityInfo"), "getUsername"));
        if (!n.isEmpty()) return n;
        n = Reflect.str(Reflect.field(Reflect.field(entity, "playerInfo"), "username"));
        if (!n.isEmpty()) return n;
        return entity == null ? "" : entity.getClass().getSimpleName() + "#" + entityId(entity);
    }

    private static String clanTag(Object entity) {
        Object ei = Reflect.call(entity, "getEntityInfo");
        return ei == null ? "" : Reflect.str(Reflect.call(ei, "getClanTag"));
    }

    private static double x(Object entity) {
        Object v = Reflect.call(entity, "getX");
        if (v != null) return Reflect.doubleVal(v, 0);
        Object loc = Reflect.call(entity, "getLocationInfo");
        Object cur = Reflect.call(loc, "getCurrent");
        return Reflect.doubleVal(Reflect.call(cur, "getX"), 0);
    }

    private static double y(Object entity) {
        Object v = Reflect.call(entity, "getY");
        if (v != null) return Reflect.doubleVal(v, 0);
        Object loc = Reflect.call(entity, "getLocationInfo");
        Object cur = Reflect.call(loc, "getCurrent");
        return Reflect.doubleVal(Reflect.call(cur, "getY"), 0);
    }

    private static long round(double v) {
        return Math.round(v);
    }

    private static double distance(Object a, Object b) {
        double dx = x(a) - x(b);
        double dy = y(a) - y(b);
        return Math.sqrt(dx * dx + dy * dy);
    }

    // Parsing helpers
    private static String first(Map<String, String> q, String... keys) {
        for (String k : keys) {
            String v = q.get(k);
            if (v != null && !v.trim().isEmpty()) return v.trim();
        }
        return "";
    }

    private static double doubleParam(Map<String, String> q, String key, double defaultValue) {
        try {
            String v = q.get(key);
            if (v == null || v.trim().isEmpty()) return defaultValue;
            return Double.parseDouble(v.trim());
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }

    private static boolean boolParam(Map<String, String> q, String key, boolean defaultValue) {
        try {
            String v = q.get(key);
            if (v == null || v.trim().isEmpty()) return defaultValue;
            return "1".equals(v) || "true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v) || "sim".equalsIgnoreCase(v);
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }

    private static Set<String> normSet(String raw) {
        Set<String> out = new LinkedHashSet<String>();
        String[] parts = (raw == null ? "" : raw).split("[\\n,;|]+");
        for (int i = 0; i < parts.length; i++) {
            String n = norm(parts[i]);
            if (!n.isEmpty()) out.add(n);
        }
        return out;
    }

    private static Set<Integer> intSet(String raw) {
        Set<Integer> out = new LinkedHashSet<Integer>();
        String[] parts = (raw == null ? "" : raw).split("[\\n,;|]+");
        for (int i = 0; i < parts.length; i++) {
            try {
                String digits = parts[i].replaceAll("[^0-9]", "");
                if (!digits.isEmpty()) out.add(Integer.parseInt(digits));
            } catch (Exception ignored) {}
        }
        return out;
    }

    private static String normalizeAbilityConstant(String value) {
        String s = (value == null ? "" : value).trim();
        if (s.isEmpty()) return "";
        if (s.startsWith("ability_")) s = s.substring("ability_".length());
        s = s.toUpperCase(Locale.ROOT);
        s = s.replace('-', '_').replace(' ', '_').replace('.', '_');
        s = s.replaceAll("[^A-Z0-9_]", "_");
        s = s.replaceAll("_+", "_").replaceAll("^_|_$", "");
        return s;
    }

    private static String norm(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFKD)
            .toLowerCase(Locale.ROOT)
            .replaceAll("\\p{M}", "")
            .replaceAll("[^a-z0-9]", "");
    }
}

/*
 * Runs a loopback-only HTTP server that reads the running bot's hero and map entities by
 * reflection on each request and reports them as JSON. `start` must be called first: it stores the
 * Instrumentation that `findClass` falls back on and binds the server, and later calls do nothing.
 * `/effects` and `/petlink` both run `effects()`, which builds one row per entity. For enemy-like
 * entities carrying a listed effect id, it also refreshes a static cooldown table that lives
 * across requests. Handlers run on a single daemon thread, so `effects()` calls never overlap
 * while they mutate that table.
 */
package joker.darkbot;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.instrument.Instrumentation;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class PetLinkEffectServer {
    private static final String VERSION = "STEP39-OwnerEffect326";
    private static HttpServer server;
    private static Instrumentation inst;

    /**
     * Effect ids that qualify an entity for the cooldown table; the insertion-ordered set keeps
     * the JSON output in the listed order.
     */
    private static final Set<Integer> PETLINK_EFFECT_IDS = new LinkedHashSet<>(Arrays.asList(
        34, 85, 323, 326
    ));

    /**
     * One tracked cooldown entry; `until` is the epoch-millisecond time at which it is dropped.
     */
    private static final class CoolRow {
        int id;
        String name;
        int petId;
        String petName;
        int ownerId;
        String ownerName;
        long until;
        List<Integer> effects;
        String source;
    }

    /**
     * Keyed by the target id as a string; only `effects()` reads or writes it, and it is kept
     * between requests.
     */
    private static final Map<String, CoolRow> cooldowns = new LinkedHashMap<>();

    /**
     * Synchronized together with the null check, so concurrent or repeated calls bind at most one
     * server. Backlog 0 lets the system choose its default.
     */
    public static synchronized void start(int port, Instrumentation instrumentation) throws IOException {
        if (server != null) return;
        inst = instrumentation;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/effects", ex -> writeJson(ex, effects()));
        server.createContext("/petlink", ex -> writeJson(ex, effects()));
        server.createContext("/status", ex -> {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("ok", true);
            body.put("bridge", "JokerDarkBotBridge");
            body.put("version", VERSION);
            body.put("effectIds", PETLINK_EFFECT_IDS);
            body.put("mainFound", getMain() != null);
            writeJson(ex, body);
        });
        // The single-thread executor serializes all handlers, which is what lets `cooldowns` be
        // mutated without locking.
        server.setExecutor(daemonExecutor("JokerDarkBotBridge-EffectProbe"));
        server.start();
    }

    /**
     * Daemon threads keep the HTTP worker from holding the JVM open after everything else exits.
     */
    static ExecutorService daemonExecutor(final String threadName) {
        return Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread t = new Thread(runnable, threadName);
                t.setDaemon(true);
                return t;
            }
        });
    }

    private static Map<String, Object> effects() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ok", true);
        out.put("bridge", "JokerDarkBotBridge");
        out.put("version", VERSION);
        out.put("time", System.currentTimeMillis());
        out.put("effectProbe", true);
        out.put("petLinkEffectIds", PETLINK_EFFECT_IDS);

        Object main = getMain();
        out.put("mainFound", main != null);
        List<Map<String, Object>> entityRows = new ArrayList<>();
        List<Map<String, Object>> cooldownRows = new ArrayList<>();
        Set<Integer> seenEffects = new TreeSet<>();
        // Without a Main instance the response has empty lists, and `cooldowns` is neither
        // refreshed nor swept.
        if (main == null) {
            out.put("effectsSeen", seenEffects);
            out.put("entities", entityRows);
            out.put("enemyCooldowns", cooldownRows);
            return out;
        }

        Object hero = Reflect.field(main, "hero");
        // Both values are 0 when the hero is missing, which turns off the own-pet checks below.
        int heroFaction = faction(hero);
        int heroId = id(hero);
        Map<Integer, Map<String, Object>> byId = new HashMap<>();

        Iterable<?> all = allEntities(main);
        if (all != null) {
            for (Object entity : all) {
                Map<String, Object> row = entityRow(entity, heroFaction, heroId);
                if (row == null) continue;
                // The TreeSet gathers every effect id across all entities, sorted and without
                // duplicates.
                for (Integer effectId : asIntList(row.get("effects"))) seenEffects.add(effectId);
                entityRows.add(row);
                // If two entities share an id, the later one wins this lookup.
                byId.put(asInt(row.get("id")), row);
            }
        }

        long now = System.currentTimeMillis();
        for (Map<String, Object> entity : entityRows) {
            List<Integer> effects = asIntList(entity.get("effects"));
            // Entities without a listed effect are skipped; any row they already have simply runs
            // out its timer.
            if (!containsAny(effects, PETLINK_EFFECT_IDS)) continue;

            String kind = String.valueOf(entity.get("kind"));
            // Any pet counts as enemy-like even when its `enemy` flag is false, while players need
            // the flag.
            boolean enemyLike = Boolean.TRUE.equals(entity.get("enemy")) ||
                                "enemy_pet".equals(kind) ||
                                "pet".equals(kind);
            // Pets owned by the hero are excluded, but only when the hero id is known (non-zero).
            if (!enemyLike || (heroId != 0 && asInt(entity.get("ownerId")) == heroId)) continue;

            int entityId = asInt(entity.get("id"));
            int ownerId = asInt(entity.get("ownerId"));
            // The owner is looked up only among this snapshot's rows, so it may be null even for a
            // positive ownerId.
            Map<String, Object> owner = ownerId > 0 ? byId.get(ownerId) : null;

            // Pets without a known owner are attributed to the nearest enemy player.
            if (ownerId <= 0 && ("pet".equals(kind) || "enemy_pet".equals(kind))) {
                // Example: a pet at (0,0) with enemy players at (300,400) and (600,800) is
                // attributed to the first player, 500 units away; the second is beyond 1300.
                Map<String, Object> nearest = nearestEnemyPlayer(entity, entityRows, 1300);
                if (nearest != null) {
                    owner = nearest;
                    ownerId = asInt(nearest.get("id"));
                }
            }

            // Keying by owner id when known makes a pet and its owner share one row, e.g. pet 500
            // with owner 42 updates key "42".
            int targetId = ownerId > 0 ? ownerId : entityId;
            String targetKey = String.valueOf(targetId);
            String ownerName = nameOf(owner);
            String entityName = String.valueOf(entity.get("name"));

            CoolRow row = cooldowns.get(targetKey);
            // An existing row is reused, but every field is overwritten, so only the key persists.
            if (row == null) row = new CoolRow();
            row.id = targetId;
            row.name = ownerName.length() > 0 ? ownerName : entityName;
            row.petId = "pet".equals(kind) || "enemy_pet".equals(kind) ? entityId : 0;
            row.petName = entityName;
            row.ownerId = ownerId;
            row.ownerName = ownerName;
            // Entry stays for four minutes after the effect was last seen.
            row.until = now + 240000L;
            row.effects = new ArrayList<>(effects);
            row.source = ownerName.length() > 0 ? "EffectManager.owner" : "EffectManager.pet";
            cooldowns.put(targetKey, row);
        }

        // Sweeps expired rows out of `cooldowns` and emits the rest in insertion order.
        Iterator<Map.Entry<String, CoolRow>> it = cooldowns.entrySet().iterator();
        while (it.hasNext()) {
            CoolRow row = it.next().getValue();
            long leftMs = row.until - now;
            if (leftMs <= 0) {
                it.remove();
                continue;
            }
            Map<String, Object> outRow = new LinkedHashMap<>();
            outRow.put("id", row.id);
            outRow.put("name", row.name);
            // Seconds left, rounded up: 1500 ms left gives 2, and 1 ms gives 1.
            outRow.put("pet", Math.max(1, (int) Math.ceil(leftMs / 1000.0)));
            if (row.ownerId > 0) outRow.put("ownerId", row.ownerId);
            if (row.ownerName != null && row.ownerName.length() > 0) outRow.put("ownerName", row.ownerName);
            if (row.petId > 0) outRow.put("petId", row.petId);
            if (row.petName != null) outRow.put("petName", row.petName);
            outRow.put("effects", row.effects);
            outRow.put("source", row.source);
            cooldownRows.add(outRow);
        }

        out.put("effectsSeen", seenEffects);
        out.put("entities", entityRows);
        out.put("enemyCooldowns", cooldownRows);
        return out;
    }

    /**
     * Scans the rows for the closest player whose enemy flag is true. `best` starts at `maxDist`,
     * so farther players never match, and `<=` lets a later player at equal distance replace an
     * earlier one.
     */
    private static Map<String, Object> nearestEnemyPlayer(Map<String, Object> pet,
                                                          List<Map<String, Object>> all,
                                                          double maxDist) {
        double px = asDouble(pet.get("x"));
        double py = asDouble(pet.get("y"));
        Map<String, Object> nearest = null;
        double best = maxDist;
        for (Map<String, Object> e : all) {
            if (!"player".equals(String.valueOf(e.get("kind")))) continue;
            if (!Boolean.TRUE.equals(e.get("enemy"))) continue;
            double dx = asDouble(e.get("x")) - px;
            double dy = asDouble(e.get("y")) - py;
            double dist = Math.sqrt(dx * dx + dy * dy);
            if (dist <= best) {
                best = dist;
                nearest = e;
            }
        }
        return nearest;
    }

    /**
     * Follows main.mapManager.entities.all. Since `Reflect.field` returns null for a null object,
     * a missing link anywhere yields an empty list.
     */
    private static Iterable<?> allEntities(Object main) {
        Object mapManager = Reflect.field(main, "mapManager");
        Object entities = Reflect.field(mapManager, "entities");
        Object list = Reflect.field(entities, "all");
        return list instanceof Iterable ? (Iterable<?>) list : Collections.emptyList();
    }

    /**
     * Returns null for a null entity or one whose id resolves to 0, so such entities never appear
     * in the output. Coordinates are rounded to longs.
     */
    private static Map<String, Object> entityRow(Object entity, int heroFaction, int heroId) {
        if (entity == null) return null;
        int id = id(entity);
        if (id == 0) return null;
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", id);
        row.put("class", entity.getClass().getName());
        row.put("kind", kind(entity));
        row.put("name", name(entity));
        row.put("x", Math.round(x(entity)));
        row.put("y", Math.round(y(entity)));
        row.put("faction", faction(entity));
        row.put("clanTag", clanTag(entity));
        row.put("ownerId", ownerId(entity));
        row.put("enemy", isEnemy(entity, heroFaction, heroId));
        row.put("effects", effects(entity));
        return row;
    }

    /**
     * Classifies by substring of the lower-cased class name, and the order of checks decides
     * overlaps. For example, "a.b.Pet" becomes "a.b.pet", which contains ".pet" and gives "pet".
     * The `contains` tests already cover the `endsWith` ones.
     */
    private static String kind(Object object) {
        String c = object.getClass().getName().toLowerCase(Locale.ROOT);
        if (c.contains("heromanager")) return "hero";
        if (c.endsWith(".pet") || c.contains(".pet")) return "pet";
        if (c.endsWith(".npc") || c.contains(".npc")) return "npc";
        if (c.endsWith(".player") || c.contains(".player")) return "player";
        return "entity";
    }

    /**
     * Heroes and NPCs are never enemies, nor are entities owned by the hero. Otherwise
     * `playerInfo.isEnemy()` decides when it returns a Boolean; failing that, two positive and
     * differing faction ids mean enemy.
     */
    private static boolean isEnemy(Object entity, int heroFaction, int heroId) {
        String kind = kind(entity);
        if ("hero".equals(kind) || "npc".equals(kind)) return false;
        int ownerId = ownerId(entity);
        if (ownerId == heroId && ownerId != 0) return false;
        Object pi = Reflect.field(entity, "playerInfo");
        Object v = Reflect.call(pi, "isEnemy");
        if (v instanceof Boolean) return ((Boolean) v).booleanValue();
        int f = faction(entity);
        return f > 0 && heroFaction > 0 && f != heroFaction;
    }

    /**
     * Tries the `getOwnerId()` getter, then the `playerId` field, and gives 0 when neither yields
     * a non-zero int.
     */
    private static int ownerId(Object entity) {
        int owner = Reflect.intVal(Reflect.call(entity, "getOwnerId"), 0);
        if (owner != 0) return owner;
        return Reflect.intVal(Reflect.field(entity, "playerId"), 0);
    }

    /**
     * Getter first, then field; 0 signals "no id" to `entityRow`.
     */
    private static int id(Object entity) {
        int id = Reflect.intVal(Reflect.call(entity, "getId"), 0);
        if (id != 0) return id;
        return Reflect.intVal(Reflect.field(entity, "id"), 0);
    }

    /**
     * Falls back from the username getter to the field, then to "ID#" plus the entity id, so the
     * result is never empty.
     */
    private static String name(Object entity) {
        Object pi = Reflect.field(entity, "playerInfo");
        String name = Reflect.str(Reflect.call(pi, "getUsername"));
        if (name.length() == 0) name = Reflect.str(Reflect.field(pi, "username"));
        if (name.length() == 0) name = "ID#" + id(entity);
        return name;
    }

    private static String clanTag(Object entity) {
        Object pi = Reflect.field(entity, "playerInfo");
        String tag = Reflect.str(Reflect.call(pi, "getClanTag"));
        if (tag.length() == 0) tag = Reflect.str(Reflect.field(pi, "clanTag"));
        return tag;
    }

    private static int faction(Object entity) {
        Object pi = Reflect.field(entity, "playerInfo");
        return Reflect.intVal(Reflect.field(pi, "factionId"), 0);
    }

    /**
     * Reads `now.x` from the location info, taken from the getter or else the field; gives 0 if
     * any step is missing. `y` works the same way.
     */
    private static double x(Object entity) {
        Object loc = Reflect.call(entity, "getLocationInfo");
        if (loc == null) loc = Reflect.field(entity, "locationInfo");
        Object now = Reflect.field(loc, "now");
        return Reflect.doubleVal(Reflect.field(now, "x"), 0);
    }

    private static double y(Object entity) {
        Object loc = Reflect.call(entity, "getLocationInfo");
        if (loc == null) loc = Reflect.field(entity, "locationInfo");
        Object now = Reflect.field(loc, "now");
        return Reflect.doubleVal(Reflect.field(now, "y"), 0);
    }

    /**
     * Only an Iterable from `getEffects()` is read. Elements that do not convert to an int become
     * -1 and are dropped along with negatives, and the list is sorted so output order is stable.
     */
    private static List<Integer> effects(Object entity) {
        List<Integer> out = new ArrayList<>();
        Object raw = Reflect.call(entity, "getEffects");
        if (raw instanceof Iterable) {
            for (Object o : (Iterable<?>) raw) {
                int id = Reflect.intVal(o, -1);
                if (id >= 0) out.add(id);
            }
        }
        Collections.sort(out);
        return out;
    }

    private static boolean containsAny(Collection<Integer> values, Set<Integer> expected) {
        for (Integer value : values) if (expected.contains(value)) return true;
        return false;
    }

    /**
     * Null and non-numeric text both end in 0, because parsing "null" fails.
     */
    private static int asInt(Object o) {
        if (o instanceof Number) return ((Number) o).intValue();
        try { return Integer.parseInt(String.valueOf(o)); } catch (Throwable ignored) { return 0; }
    }

    private static double asDouble(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        try { return Double.parseDouble(String.valueOf(o)); } catch (Throwable ignored) { return 0; }
    }

    /**
     * A non-Iterable input gives an empty list, so callers can loop without null checks.
     */
    private static List<Integer> asIntList(Object o) {
        List<Integer> out = new ArrayList<>();
        if (o instanceof Iterable) for (Object x : (Iterable<?>) o) out.add(asInt(x));
        return out;
    }

    private static String nameOf(Map<String, Object> player) {
        if (player == null) return "";
        Object n = player.get("name");
        return n == null ? "" : String.valueOf(n);
    }

    /**
     * Returns the static INSTANCE of the bot's Main class, or null when the class or field cannot
     * be found.
     */
    private static Object getMain() {
        try {
            Class<?> main = findClass("com.github.manolo8.darkbot.Main");
            if (main == null) return null;
            return Reflect.staticField(main, "INSTANCE");
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * `Class.forName` only sees classes visible to this class's loader. The Instrumentation scan
     * also finds classes loaded by other loaders and returns the first name match.
     */
    private static Class<?> findClass(String name) {
        try { return Class.forName(name); } catch (Throwable ignored) {}
        try {
            if (inst == null) return null;
            for (Class<?> c : inst.getAllLoadedClasses()) {
                if (name.equals(c.getName())) return c;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Always answers 200 with the body length set up front, and the `*` CORS header lets pages
     * from any origin read the JSON. Closing the body stream completes the exchange.
     */
    static void writeJson(HttpExchange exchange, Object value) throws IOException {
        byte[] data = Json.stringify(value).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        exchange.sendResponseHeaders(200, data.length);
        OutputStream os = exchange.getResponseBody();
        os.write(data);
        os.close();
    }
}

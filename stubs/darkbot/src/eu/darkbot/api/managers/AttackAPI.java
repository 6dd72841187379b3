package eu.darkbot.api.managers;

import com.github.manolo8.darkbot.Main;
import com.github.manolo8.darkbot.core.entities.Entity;

/** Stand-in for the DarkBot plugin API: the attack target. */
public final class AttackAPI {
    public void setTarget(Entity target) {
        Main.record("attack.setTarget " + target.id);
    }
}

package eu.darkbot.api.managers;

/** Stand-in for the DarkBot plugin API: the hero's P.E.T. state, as the world file gives it. */
public final class PetAPI {
    public boolean active;
    public boolean repaired;
    public int repairCount;
    public String gear;

    public boolean isActive() { return active; }
    public boolean isRepaired() { return repaired; }
    public int getRepairCount() { return repairCount; }
    public String getGear() { return gear; }
}

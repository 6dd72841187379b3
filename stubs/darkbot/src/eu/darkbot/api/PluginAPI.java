package eu.darkbot.api;

import eu.darkbot.api.managers.AttackAPI;
import eu.darkbot.api.managers.PetAPI;

/** Stand-in for the DarkBot plugin API: hands out the two APIs that the bridge asks for. */
public final class PluginAPI {
    public final PetAPI petAPI = new PetAPI();
    public final AttackAPI attackAPI = new AttackAPI();

    public <T> T requireAPI(Class<T> type) {
        return type.cast(type == PetAPI.class ? petAPI : attackAPI);
    }
}

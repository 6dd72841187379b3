package eu.darkbot.api.game.items;

/** Stand-in for the DarkBot plugin API: the items that the bridge uses. */
public interface SelectableItem {
    /**
     * Each enum here holds only a few of the items that DarkBot's API defines for its kind.
     */
    enum Ability implements SelectableItem {
        MY_SKILL("ability_my_skill"), NOVA_SHIELD("ability_nova_shield"), WARP_DRIVE("ability_warp_drive");

        private final String id;

        Ability(String id) { this.id = id; }

        public String getId() { return id; }
    }

    enum Special implements SelectableItem { EMP_01, ISH_01 }

    enum Pet implements SelectableItem { G_HPL1 }

    enum Laser implements SelectableItem { UCB_100, MCB_50, A_BL, RSB_75, RCB_140, PIB_100 }

    enum Tech implements SelectableItem { BATTLE_REPAIR_BOT2, SHIELD_BACKUP2, ENERGY_LEECH, CHAIN_IMPULSE, SPEED_BURST }
}

// Stand-in for Minecraft's MenuType: the kind of screen a menu shows.
package net.minecraft.world.inventory;

/**
 * Holds only a name; Minecraft's menu types are registered and carry a factory that builds the
 * menu.
 */
public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<AbstractContainerMenu> GENERIC_9x3 = new MenuType<>("generic_9x3");
    public static final MenuType<AbstractContainerMenu> GENERIC_9x4 = new MenuType<>("generic_9x4");
    public static final MenuType<AbstractContainerMenu> GENERIC_9x5 = new MenuType<>("generic_9x5");
    public static final MenuType<AbstractContainerMenu> GENERIC_9x6 = new MenuType<>("generic_9x6");
    public static final MenuType<MerchantMenu> MERCHANT = new MenuType<>("merchant");

    private final String name;

    private MenuType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

/*
 * Stand-in for Minecraft's RenderType (plain stand-in of the host, see README): a named render setup. Only made
 * through its non-public factory (the mod reaches it through a mixin invoker).
 */
package net.minecraft.client.renderer.rendertype;

public final class RenderType {
    private final String name;
    private final RenderSetup setup;

    private RenderType(final String name, final RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    static RenderType create(final String name, final RenderSetup setup) {
        return new RenderType(name, setup);
    }

    public String name() {
        return name;
    }

    public RenderSetup setup() {
        return setup;
    }

    @Override
    public String toString() {
        return "RenderType[" + name + ", " + setup.pipeline().getLocation() + "]";
    }
}

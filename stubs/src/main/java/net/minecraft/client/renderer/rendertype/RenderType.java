/*
 * Stand-in for Minecraft's RenderType (plain stand-in of the host, see README): a named render setup, made through its
 * factory (mixins add state to it, so it is not final).
 */
package net.minecraft.client.renderer.rendertype;

public class RenderType {
    private final String name;
    private final RenderSetup setup;

    protected RenderType(final String name, final RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    public static RenderType create(final String name, final RenderSetup setup) {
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

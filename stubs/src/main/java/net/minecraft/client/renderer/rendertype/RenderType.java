/*
 * Stand-in for Minecraft's RenderType (plain stand-in of the host, see README): a named render setup, made through its
 * factory (mixins add state to it, so it is not final). The host applies no mixins: a test may hand the factory the
 * constructor of a class made with a mixin applied, as the game makes its render types.
 */
package net.minecraft.client.renderer.rendertype;

import java.util.function.BiFunction;

public class RenderType {
    private static BiFunction<String, RenderSetup, RenderType> factory = RenderType::new;
    private final String name;
    private final RenderSetup setup;

    protected RenderType(final String name, final RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    public static RenderType create(final String name, final RenderSetup setup) {
        return factory.apply(name, setup);
    }

    public static void factory(final BiFunction<String, RenderSetup, RenderType> factory) {
        RenderType.factory = factory;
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

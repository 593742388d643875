/*
 * Stand-in for Minecraft's EntityRendererProvider (plain stand-in of the host, see README): makes an entity renderer
 * from the context renderers are made in (the dispatcher, the resources and the font).
 */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;
        private final ResourceManager resourceManager;
        private final Font font;

        public Context(final EntityRenderDispatcher entityRenderDispatcher, final ResourceManager resourceManager, final Font font) {
            this.entityRenderDispatcher = entityRenderDispatcher;
            this.resourceManager = resourceManager;
            this.font = font;
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() {
            return entityRenderDispatcher;
        }

        public ResourceManager getResourceManager() {
            return resourceManager;
        }

        public Font getFont() {
            return font;
        }
    }
}

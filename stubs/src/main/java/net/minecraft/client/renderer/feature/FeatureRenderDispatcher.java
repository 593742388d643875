/*
 * Stand-in for Minecraft's FeatureRenderDispatcher (plain stand-in of the host, see README): where renderers submit
 * what they draw (models, geometry) before it is drawn; the host keeps the submissions and draws nothing.
 */
package net.minecraft.client.renderer.feature;

import net.minecraft.client.renderer.SubmitNodeCollector;

public class FeatureRenderDispatcher {
    private final SubmitNodeCollector.Recording submitNodeStorage = new SubmitNodeCollector.Recording();

    public SubmitNodeCollector.Recording getSubmitNodeStorage() {
        return submitNodeStorage;
    }
}

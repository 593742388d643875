/*
 * Mirrors the translator's entity tracker into the name tag and riding anchor stores. Each added
 * entity is anchored after the tracker has stored it, and each removed entity is released before
 * the tracker drops it. The user connection is read from the tracker itself, cast to StoredObject.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.render.BedrockNameTagAnchors;
import com.viaversion.viafabricplus.bedrock.render.BedrockRidingAnchors;
import com.viaversion.viaversion.api.connection.StoredObject;

import net.raphimc.viabedrock.api.model.entity.Entity;
import net.raphimc.viabedrock.protocol.storage.EntityTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Keeps the Bedrock name tag and riding seat anchors of the actors the translator tracks.
@Mixin(value = EntityTracker.class, remap = false)
public abstract class MixinBedrockActorAnchors {

    /**
     * At TAIL, the anchors are updated only once addEntity has reached its end.
     */
    @Inject(method = "addEntity", at = @At("TAIL"))
    private void anchorActor(final Entity entity, final CallbackInfo ci) {
        BedrockNameTagAnchors.update(((StoredObject) (Object) this).user(), entity);
        BedrockRidingAnchors.update(((StoredObject) (Object) this).user(), entity);
    }

    /**
     * HEAD runs before removal, so both anchors are released while the tracker still holds the
     * entity.
     */
    @Inject(method = "removeEntity", at = @At("HEAD"))
    private void releaseActor(final Entity entity, final CallbackInfo ci) {
        BedrockNameTagAnchors.remove(((StoredObject) (Object) this).user(), entity);
        BedrockRidingAnchors.remove(((StoredObject) (Object) this).user(), entity);
    }
}

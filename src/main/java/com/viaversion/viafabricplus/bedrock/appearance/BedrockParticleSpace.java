/*
 * Holds the emitter_local_space flags read from JSON and applies them when events fire and
 * particles are born. event() chooses between local and emitter coordinates for an event point.
 * birth() pushes a new particle's position, velocity and basis through an attachment matrix, runs
 * the basis initialiser, then optionally adds the emitter velocity.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonObject;

import org.joml.Vector3f;

record BedrockParticleSpace(boolean position, boolean rotation, boolean velocity) {
    static BedrockParticleSpace read(final JsonObject components) {
        final JsonObject value = BedrockParticleEffect.object(components, "emitter_local_space");
        return new BedrockParticleSpace(
            BedrockParticleEffect.bool(value, "position"),
            BedrockParticleEffect.bool(value, "rotation"),
            BedrockParticleEffect.bool(value, "velocity")
        );
    }

    /**
     * Without an actor, local values are offset by the emitter. With an actor, local values are
     * copied when neither position nor rotation is local, and emitter values are copied otherwise.
     * The result always holds new vectors, so callers may mutate it.
     */
    EventPoint event(final boolean actor, final Vector3f localPosition, final Vector3f localVelocity,
                     final Vector3f emitterPosition, final Vector3f emitterVelocity) {
        if (!actor) {
            return new EventPoint(new Vector3f(localPosition).add(emitterPosition), new Vector3f(localVelocity).add(emitterVelocity));
        }
        if (!position && !rotation) {
            return new EventPoint(new Vector3f(localPosition), new Vector3f(localVelocity));
        }
        return new EventPoint(new Vector3f(emitterPosition), new Vector3f(emitterVelocity));
    }

    /**
     * Arguments are mutated in place. The position is transformed unless it is local, and velocity
     * and basisX are transformed unless rotation is local. moving forces both transforms, so with
     * position = true and moving = false the position stays as given. Emitter velocity is added
     * after the matrix and the initialiser, so it is never rotated.
     */
    void birth(final BedrockParticleAttachment.Matrix matrix, final boolean moving,
               final Vector3f position, final Vector3f velocity, final Vector3f basisX,
               final Runnable initializeBasis, final Vector3f emitterVelocity) {
        if (matrix != null) {
            if (!this.position || moving) {
                matrix.position(position);
            }
            if (!rotation || moving) {
                matrix.direction(velocity);
                matrix.direction(basisX);
            }
        }
        initializeBasis.run();
        if (this.velocity) {
            velocity.add(emitterVelocity);
        }
    }

    record EventPoint(Vector3f position, Vector3f velocity) {
    }
}

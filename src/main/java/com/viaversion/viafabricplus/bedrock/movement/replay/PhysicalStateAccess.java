package com.viaversion.viafabricplus.bedrock.movement.replay;

/// Accessor interfaces through which actors expose their physical replay state.
public final class PhysicalStateAccess {
    /**
     * This class only holds the nested interfaces, and the private constructor prevents instances.
     * The capture methods add to a PhysicalState.Builder, which throws on a duplicate key.
     * Implementations filling one builder must therefore use distinct enum constants.
     */
    private PhysicalStateAccess() {
    }

    /// Captures motion animation state.
    public interface MotionAnimation {
        /// @param builder target component builder
        void captureMotionAnimation(PhysicalState.Builder builder);
    }

    /// Restores physical input.
    public interface Input {
        /// @param input input to restore
        void restorePhysicalInput(PhysicalInput input);
    }

    /// Captures the common physics and relationships of an entity.
    public interface Base {
        /// @param builder target component builder
        void captureBasePhysics(PhysicalState.Builder builder);

        /// @param builder target component builder
        void captureRelationships(PhysicalState.Builder builder);
    }

    /// Captures age-related physics.
    public interface Age {
        /// @param builder target component builder
        void captureAgePhysics(PhysicalState.Builder builder);
    }

    /// Captures living-entity physics.
    public interface Living {
        /// @param builder target component builder
        void captureLivingPhysics(PhysicalState.Builder builder);
    }

    /// Captures player physics and replays player ticks.
    public interface Player {
        /// @param builder target component builder
        void capturePlayerPhysics(PhysicalState.Builder builder);

        /**
         * Unlike the capture methods, these take no builder and return nothing. Any effect they
         * have lands on the actor itself.
         */
        void replayPlayerTick();

        void replayPlayerAiStep();
    }

    /// Captures local player physics.
    public interface Local {
        /// @param builder target component builder
        void captureLocalPhysics(PhysicalState.Builder builder);
    }

    /// Captures boat physics and exposes its angular velocity.
    public interface Boat {
        /// @param builder target component builder
        void captureBoatPhysics(PhysicalState.Builder builder);

        /// @return current angular velocity
        float angularVelocity();

        /// @param value corrected angular velocity
        void correctAngularVelocity(float value);
    }

    /// Captures horse physics.
    public interface Horse {
        /// @param builder target component builder
        void captureHorsePhysics(PhysicalState.Builder builder);
    }

    /// Captures and restores the fluid tracker state.
    public interface FluidTracker {
        /// @return captured fluid-tracker state
        FluidPhysicsState.Tracker captureFluidTracker();

        /// @param tracker fluid-tracker state to restore
        void restoreFluidTracker(FluidPhysicsState.Tracker tracker);
    }

    /// Captures and restores the fluid current state.
    public interface FluidAccumulator {
        /// @return captured fluid-current state
        FluidPhysicsState.Current captureFluidCurrent();

        /// @param current fluid-current state to restore
        void restoreFluidCurrent(FluidPhysicsState.Current current);
    }

    /// Captures fluid physics.
    public interface Fluid {
        /// @param builder target component builder
        void captureFluidPhysics(PhysicalState.Builder builder);
    }
}

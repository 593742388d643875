/*
 * Holds the input permissions a Bedrock server grants and applies them to the client's movement
 * keys. accept installs new permissions and marks the session active, while clear resets to NONE;
 * both reset the raw-input tracker. sample packs the seven Input booleans into a bit mask. capture
 * sends that mask as a RawInputPayload only when the tracker reports a change, and filter passes
 * it through the permissions' filterInput before unpacking it back into an Input. current routes
 * the stored permissions through PhysicalReplayContext, so callers see whatever that context
 * returns for them.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;
import net.raphimc.viabedrock.api.BedrockProtocolVersion;
import net.raphimc.viabedrock.api.model.PlayerInput;
import net.raphimc.viabedrock.api.model.PlayerInputPermissions;

public final class BedrockInputPermissions {
    private static PlayerInputPermissions permissions = PlayerInputPermissions.NONE;
    private static boolean active;
    private static final RawInputTracker RAW_INPUT = new RawInputTracker();

    private BedrockInputPermissions() {
    }

    public static PlayerInputPermissions current() { return PhysicalReplayContext.permissions(permissions); }
    public static boolean active() { return active; }
    public static boolean isBedrockConnection() {
        // True once permissions have arrived this session, or whenever the selected target version
        // is the latest Bedrock protocol, even before any permissions packet.
        return active || BedrockProtocolVersion.BEDROCK_LATEST.equals(ViaFabricPlus.api().targetVersion());
    }
    public static void accept(PlayerInputPermissions value) {
        RAW_INPUT.clear();
        permissions = value;
        active = true;
    }

    public static void clear() {
        permissions = PlayerInputPermissions.NONE;
        active = false;
        RAW_INPUT.clear();
    }

    /**
     * Bit layout shared with filter: forward 1, backward 2, left 4, right 8, jump 16, shift 32,
     * sprint 64; for example, forward plus jump gives 17.
     */
    public static PlayerInput sample(Input input) {
        return new PlayerInput(
                (input.forward() ? 1 : 0)
                        | (input.backward() ? 2 : 0)
                        | (input.left() ? 4 : 0)
                        | (input.right() ? 8 : 0)
                        | (input.jump() ? 16 : 0)
                        | (input.shift() ? 32 : 0)
                        | (input.sprint() ? 64 : 0)
        );
    }

    public static void capture(Input input) {
        // Without an active session, a live connection or a sendable payload type, the tracker is
        // reset, so the first sample afterwards is compared against a cleared state.
        if (!active
                || Minecraft.getInstance().getConnection() == null
                || !ClientPlayNetworking.canSend(RawInputPayload.TYPE)) {
            RAW_INPUT.clear();
            return;
        }

        final PlayerInput sample = sample(input);
        if (RAW_INPUT.changed(sample)) {
            ClientPlayNetworking.send(new RawInputPayload(sample));
        }
    }

    public static Input filter(Input input, boolean passenger) {
        // passenger goes to filterInput unchanged; any bit the permissions clear becomes false in
        // the returned Input, in the same bit order as sample.
        final int flags = current().filterInput(sample(input).flags(), passenger);
        return new Input(
                (flags & 1) != 0,
                (flags & 2) != 0,
                (flags & 4) != 0,
                (flags & 8) != 0,
                (flags & 16) != 0,
                (flags & 32) != 0,
                (flags & 64) != 0
        );
    }

    /**
     * Strafe goes on x and forward/back on y; opposing keys cancel to 0, and normalizing keeps
     * diagonals at unit length, so forward plus left gives about (0.707, 0.707).
     */
    public static Vec2 movement(Input input) {
        return new Vec2(
                impulse(input.left(), input.right()),
                impulse(input.forward(), input.backward())
        ).normalized();
    }

    private static float impulse(boolean positive, boolean negative) {
        return positive == negative ? 0.0f : positive ? 1.0f : -1.0f;
    }
}

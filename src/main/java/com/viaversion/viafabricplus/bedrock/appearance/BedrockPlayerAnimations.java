package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.concurrent.CompletableFuture;

/// The animations used by a native Bedrock player model.
public final class BedrockPlayerAnimations {

    /**
     * The playback is read once, after the future completes successfully, and then reused.
     */
    private final CompletableFuture<BedrockActorAnimation> animations;
    private BedrockActorAnimation.Playback playback;

    public BedrockPlayerAnimations(final CompletableFuture<BedrockActorAnimation> animations) {
        this.animations = animations;
    }

    /// The native body playback, or null while the animations are not loaded.
    public BedrockActorAnimation.Playback body() {
        return nativePlayback();
    }

    /// A Java-native hand bypasses the authored Bedrock arm pose entirely.
    public BedrockActorAnimation.Playback firstPerson(
        final BedrockActorAnimation.Playback preferred,
        final boolean alwaysUseJavaHand
    ) {
        // When true, this returns null even if a preferred playback is given.
        if (alwaysUseJavaHand) {
            return null;
        }
        return preferred != null ? preferred : nativePlayback();
    }

    private BedrockActorAnimation.Playback nativePlayback() {
        // Only a successfully completed future is read, so this never blocks.
        if (!animations.isDone() || animations.isCompletedExceptionally()) {
            return null;
        }
        if (playback == null) {
            playback = animations.join().playback();
        }
        return playback;
    }
}

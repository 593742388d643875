/*
 * Carries the HTTP status and server-given reason of a failed Realms call, and maps any failure to
 * user-facing text. describe unwraps future wrappers, then walks the cause chain for this error, a
 * timeout or a connection failure, otherwise using the unwrapped error's own message. text prefers
 * the server reason over a fixed message chosen by status.
 */
package com.viaversion.viafabricplus.bedrock.realms;

import java.io.IOException;
import java.net.ConnectException;
import java.net.http.HttpTimeoutException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import net.minecraft.network.chat.Component;

/// An error answered by Realms or by the Xbox services behind a Realm's stories; describe turns any failure of a
/// Realm request into the text a toast shows.
public final class BedrockRealmsError extends IOException {
    private final int status;
    private final String reason;

    BedrockRealmsError(final int status, final String reason) {
        // reason must be non-null since isBlank is called. Status 404 with a blank reason gives
        // "Realms returned HTTP 404".
        super("Realms returned HTTP " + status + (reason.isBlank() ? "" : ": " + reason));
        this.status = status;
        this.reason = reason;
    }

    public static Component describe(final Throwable error) {
        Throwable cause = error;
        // Only wrappers that have a cause are stripped, so a cause-less CompletionException keeps
        // its own message.
        while ((cause instanceof CompletionException || cause instanceof ExecutionException) && cause.getCause() != null) {
            cause = cause.getCause();
        }
        // The first match along the chain wins, e.g. an IOException wrapping an
        // HttpTimeoutException yields the timeout text.
        for (Throwable current = cause; current != null; current = current.getCause()) {
            if (current instanceof BedrockRealmsError realms) {
                return Component.literal(realms.text());
            }
            if (current instanceof HttpTimeoutException) {
                return Component.literal("Realms did not answer in time. Try again.");
            }
            if (current instanceof ConnectException) {
                return Component.literal("Could not reach Realms. Check your connection.");
            }
        }
        // The fallback uses the unwrapped error's message, not the deepest cause's.
        final String message = cause.getMessage();
        return Component.literal(message == null || message.isBlank() ? "Something went wrong with Realms." : message);
    }

    private String text() {
        if (!reason.isBlank()) {
            return reason;
        }
        // 503 is matched before the 500-and-up default. For example, 502 gives the unavailable
        // text and 400 gives "Realms refused the request (HTTP 400)."
        return switch (status) {
            case 401 -> "Your Realms sign-in has expired. Sign in again.";
            case 403 -> "You do not have permission to do this on this Realm.";
            case 404 -> "This Realm or item no longer exists.";
            case 409, 412 -> "The Realm changed in the meantime. Refresh and try again.";
            case 413 -> "This file is too large for the Realm.";
            case 429 -> "Too many requests. Try again in a moment.";
            case 503 -> "The Realm is not ready yet. Try again in a moment.";
            default -> status >= 500 ? "Realms is unavailable right now. Try again later."
                    : "Realms refused the request (HTTP " + status + ").";
        };
    }
}

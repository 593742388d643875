/*
 * Carries the service name and HTTP status of a failed Xbox Live or party request as an
 * IOException, and turns any failure into toast text. describe first strips CompletionException
 * and ExecutionException wrappers. It then walks the cause chain for the first instance of this
 * error, a timeout or a connection failure, and falls back to the unwrapped exception's own
 * message only if none is found.
 */
package com.viaversion.viafabricplus.bedrock.friends;

import java.io.IOException;
import java.net.ConnectException;
import java.net.http.HttpTimeoutException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import net.minecraft.network.chat.Component;

/// An error answered by an Xbox Live or party service (friends, joinable worlds, the party lobby); describe turns any
/// failure of those requests or of a join into the text a toast shows.
public final class BedrockXboxError extends IOException {
    /**
     * Service name that goes into the user-facing text for busy, unavailable and refused answers.
     */
    private final String service;
    private final int status;

    /**
     * The superclass message keeps the raw status, e.g. a service "X" answering 429 gives "X
     * returned HTTP 429".
     */
    public BedrockXboxError(final String service, final int status) {
        super(service + " returned HTTP " + status);
        this.service = service;
        this.status = status;
    }

    public static Component describe(final Throwable error) {
        Throwable cause = error;
        // Unwrapping stops at a wrapper whose cause is null, so that wrapper itself reaches the
        // checks below.
        while ((cause instanceof CompletionException || cause instanceof ExecutionException) && cause.getCause() != null) {
            cause = cause.getCause();
        }
        // Each link is tested against all three kinds, so whichever kind appears first in the
        // chain decides the text.
        for (Throwable current = cause; current != null; current = current.getCause()) {
            if (current instanceof BedrockXboxError xbox) {
                return Component.literal(xbox.text());
            }
            if (current instanceof HttpTimeoutException) {
                return Component.literal("Xbox Live did not answer in time. Try again.");
            }
            if (current instanceof ConnectException) {
                return Component.literal("Could not reach Xbox Live. Check your connection.");
            }
        }
        // A null or blank message gets the generic text rather than an empty toast.
        final String message = cause.getMessage();
        return Component.literal(message == null || message.isBlank() ? "Something went wrong with Xbox Live." : message);
    }

    /**
     * Statuses 409 and 412 share one text, and every status not listed is split at 500, e.g. 503
     * reads as unavailable and 400 as "refused the request (HTTP 400)".
     */
    private String text() {
        return switch (status) {
            case 401 -> "Your Xbox sign-in has expired. Sign in again.";
            case 403 -> "Your Xbox privacy or multiplayer settings do not allow this.";
            case 404 -> "This is no longer available.";
            case 409, 412 -> "This changed in the meantime. Try again.";
            case 429 -> service + " is busy. Try again in a moment.";
            default -> status >= 500 ? service + " is unavailable right now. Try again later."
                    : service + " refused the request (HTTP " + status + ").";
        };
    }
}

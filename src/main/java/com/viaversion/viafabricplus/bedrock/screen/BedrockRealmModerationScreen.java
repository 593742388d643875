/*
 * Lists reported Realm story content as rows and offers two actions per report: dismissing the
 * report, or deleting the reported comment or post after a confirmation and then dismissing the
 * report with its flag set to true. fetch turns the "reportedItems" array of the reports response
 * into rows keyed by report id. delete turns a content id into a comment or story deletion call.
 * Both actions go through the panel's mutate, which runs the changed callback and reloads the list
 * on success.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.bedrock.realms.BedrockRealmData;
import com.viaversion.viafabricplus.bedrock.realms.BedrockRealmStories;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

final class BedrockRealmModerationScreen extends BedrockRealmPanelScreen {
    private final BedrockRealmStories stories;
    private final Runnable changed;

    BedrockRealmModerationScreen(BedrockRealmStories stories, Runnable changed) {
        super("Moderate stories");
        this.stories = stories;
        this.changed = changed;
    }

    @Override
    protected CompletableFuture<List<Row>> fetch() {
        return stories.reports().thenApply(response -> {
            List<Row> rows = new ArrayList<>();
            for (JsonElement value : BedrockRealmData.array(response, "reportedItems")) {
                if (!value.isJsonObject()) continue;
                JsonObject report = value.getAsJsonObject();
                String id = BedrockRealmData.text(report, "reportId");
                String content = BedrockRealmData.text(report, "contentId");
                // Reports without an id are skipped, because the id is both the row id used to
                // keep focus and the argument of every dismiss call.
                if (id.isBlank()) continue;
                // Collects the text reasons of all sub-reports, drops blank ones and keeps only
                // the first of each duplicate. For example, "Spam", "Spam" and "Offensive" become
                // "Spam, Offensive".
                String reason = BedrockRealmData.array(report, "reports").asList().stream()
                        .filter(JsonElement::isJsonObject).map(JsonElement::getAsJsonObject)
                        .map(item -> BedrockRealmData.text(item, "textReason"))
                        .filter(reasonText -> !reasonText.isBlank()).distinct()
                        .collect(Collectors.joining(", "));
                // The title falls back to a fixed label when no reason text exists, and the detail
                // is the raw content id. The delete action dismisses the report only after the
                // deletion future succeeds, because the two calls are chained with thenCompose.
                rows.add(row(id, reason.isBlank() ? "Reported content" : reason, content,
                        new Control("Dismiss", true, () -> mutate(() -> stories.dismissReport(id, false), changed)),
                        new Control("Delete content", true, () -> confirm("Delete reported content?",
                                "This content and its comments will be removed.", () -> delete(content)
                                .thenCompose(object -> stories.dismissReport(id, true)), changed))));
            }
            return List.copyOf(rows);
        });
    }

    private CompletableFuture<JsonObject> delete(String content) {
        // Strips the comments host prefix. For example,
        // "comments.xboxlive.com/a/posts/p/comments/c" becomes "a/posts/p/comments/c".
        String root = content.startsWith("comments.xboxlive.com/") ? content.substring("comments.xboxlive.com/".length()) : content;
        // Splits at the last "/comments/". For the example above, the parent is "a/posts/p" and
        // the comment id is "c".
        if (root.contains("/comments/")) {
            int index = root.lastIndexOf("/comments/");
            return stories.deleteComment(root.substring(0, index), root.substring(index + "/comments/".length()));
        }
        if (root.contains("/posts/")) return stories.deleteStory(root);
        // A content id that fits neither form fails the future, so the chained dismiss is never
        // sent and mutate shows the error as a toast.
        return CompletableFuture.failedFuture(new IllegalArgumentException("Invalid reported content"));
    }
}

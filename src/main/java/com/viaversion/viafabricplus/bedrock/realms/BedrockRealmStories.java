/*
 * Sends a Realm club's social requests (activity feed pages, unread counts, stories, comments,
 * likes, reports and moderation) through a BedrockRealmHttp transport, and merges feed posts with
 * events into sorted Story records. Each instance is bound to one numeric club ID, and root()
 * rejects any story path whose club segment differs before a request path is built from it. Most
 * argument checks throw IllegalArgumentException synchronously, before any request is sent. Every
 * response passes through send, which turns a non-object reply into an empty JsonObject. Only the
 * public constructor keeps the account, and comment like data and screenshot posts depend on it.
 */
package com.viaversion.viafabricplus.bedrock.realms;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;
import net.raphimc.minecraftauth.xbl.model.XblUserProfile;

public final class BedrockRealmStories {
    /**
     * Passed verbatim as the titleIds query value of every feed request; the trailing semicolon is
     * part of the value.
     */
    private static final String TITLES = "1944307183;1739947436;1909043648;1810924247;"
            + "1916611344;896928775;1828326430;1835298427;2047319603;1834660005;";
    private final BedrockRealmHttp.Transport transport;
    /**
     * Stays null when the package-private transport constructor is used, so comments() then skips
     * the like lookup and screenshot posts fail.
     */
    private BedrockAuthManager account;
    private final String clubId;

    /**
     * Delegates so the club ID is validated once; the account is assigned afterwards because the
     * delegated constructor cannot take it.
     */
    public BedrockRealmStories(final BedrockAuthManager account, final String clubId) {
        this(BedrockRealmHttp.authenticated(account), clubId);
        this.account = account;
    }

    BedrockRealmStories(final BedrockRealmHttp.Transport transport, final String clubId) {
        // Restricting the club ID to 1-20 digits also keeps it free of regex metacharacters, which
        // matters because root() splices it into a pattern.
        if (!clubId.matches("[0-9]{1,20}")) throw new IllegalArgumentException("Invalid Realm club");
        this.transport = transport;
        this.clubId = clubId;
    }

    /**
     * The continuation must not be null; a blank token requests the first page, and any other
     * token is URL-encoded into contToken.
     */
    public CompletableFuture<JsonObject> feed(final String continuation) {
        return send(BedrockRealmHttp.Endpoint.ACTIVITY, "GET", "clubs/clubId("
                + clubId + ")/Activity/Feed?titleIds=" + TITLES + "&imgSrc=Known"
                + (continuation.isBlank() ? "" : "&contToken=" + encode(continuation)), null);
    }

    /**
     * Static because it needs no club binding: it asks for unread counts of many club timelines in
     * one POST and returns an unmodifiable map from timeline ID to count.
     */
    public static CompletableFuture<Map<String, Integer>> unread(
            final BedrockAuthManager account, final Collection<String> clubIds
    ) {
        final JsonArray ids = new JsonArray();
        // Non-numeric IDs are dropped silently and duplicates collapsed, so ["12", "12", "x"]
        // sends only ["12"].
        clubIds.stream().filter(id -> id.matches("[0-9]{1,20}")).distinct().forEach(ids::add);
        // With nothing valid to ask about, no request is made and an empty map is returned at
        // once.
        if (ids.isEmpty()) return CompletableFuture.completedFuture(Map.of());
        final JsonObject body = new JsonObject();
        body.add("timelineIds", ids);
        return BedrockRealmHttp.authenticated(account).send(new BedrockRealmHttp.Request(
                BedrockRealmHttp.Endpoint.ACTIVITY, "POST", "timelines/club/BulkUnreadCount", body
        )).thenApply(json -> {
            final Map<String, Integer> counts = new LinkedHashMap<>();
            // A reply without an UnreadCount object yields an empty map rather than an error.
            if (!json.isJsonObject() || !json.getAsJsonObject().has("UnreadCount")) return Map.copyOf(counts);
            final JsonElement values = json.getAsJsonObject().get("UnreadCount");
            if (values.isJsonObject()) {
                values.getAsJsonObject().entrySet().forEach(entry -> {
                    if (entry.getValue().isJsonPrimitive()) {
                        // Negative counts are clamped to zero, and non-primitive values are
                        // skipped.
                        counts.put(entry.getKey(), Math.max(0, entry.getValue().getAsInt()));
                    }
                });
            }
            return Map.copyOf(counts);
        });
    }

    public CompletableFuture<JsonObject> comments(final String root) {
        return comments(root, "");
    }

    /**
     * Fetches one page of a story's comments and, when a cached Xbox profile exists, marks each
     * comment with hasLiked and likeCount from two batch requests before returning the same
     * response object.
     */
    public CompletableFuture<JsonObject> comments(final String root, final String continuation) {
        return send(BedrockRealmHttp.Endpoint.COMMENTS, "GET", root(root) + "/comments"
                + (continuation.isBlank() ? "" : "?continuationToken=" + encode(continuation)), null
        ).thenCompose(response -> {
            // Only an already cached profile is used; no profile means the comments are returned
            // without like data.
            final XblUserProfile profile = account == null ? null : account.getXboxUserProfile().getCached();
            final JsonArray comments = BedrockRealmData.array(response, "comments");
            if (profile == null || comments.isEmpty()) return CompletableFuture.completedFuture(response);
            final JsonArray paths = new JsonArray();
            for (final JsonElement item : comments) {
                // Paths are built only for object items, in order, so the index of a path matches
                // the position of its comment among the object items. An item whose id is missing
                // or malformed makes commentPath throw, and the returned future then completes
                // exceptionally.
                if (item.isJsonObject()) paths.add(commentPath(root, text(item.getAsJsonObject(), "id")));
            }
            if (paths.isEmpty()) return CompletableFuture.completedFuture(response);
            final JsonObject body = new JsonObject();
            body.add("rootPaths", paths);
            // Summaries and the player's own likes are requested in parallel with the same
            // rootPaths body. If either fails, exceptionally still completes with the unenriched
            // response.
            return send(BedrockRealmHttp.Endpoint.COMMENTS_WRITE, "POST", "summaries/batch", body).thenCombine(
                    send(BedrockRealmHttp.Endpoint.COMMENTS_WRITE, "POST", "users/xuid("
                            + playerId(profile.getId()) + ")/likes/batch", body),
                    (summaries, likes) -> {
                        applyCommentLikes(comments, paths, summaries, likes);
                        return response;
                    }
            ).exceptionally(e -> response);
        });
    }

    /**
     * Checks the root against this club, then sends its path without the host, so
     * "userposts.xboxlive.com/users/xuid(1)/posts/p/timelines/Club/9" becomes
     * "users/xuid(1)/posts/p/timelines/Club/9".
     */
    public CompletableFuture<JsonObject> deleteStory(final String root) {
        final String path = root(root);
        if (!path.startsWith("userposts.xboxlive.com/")) throw new IllegalArgumentException("Invalid player story root");
        return send(BedrockRealmHttp.Endpoint.POSTS, "DELETE", path.substring(
                "userposts.xboxlive.com/".length()), null);
    }

    public CompletableFuture<JsonObject> deleteComment(final String root, final String commentId) {
        return send(BedrockRealmHttp.Endpoint.COMMENTS_DELETE, "DELETE", commentPath(root, commentId), null);
    }

    /**
     * True sends PUT to like and false sends DELETE to unlike, both on the caller's own like
     * resource.
     */
    public CompletableFuture<JsonObject> likeComment(final String root, final String commentId, final boolean liked) {
        return send(BedrockRealmHttp.Endpoint.COMMENTS_WRITE, liked ? "PUT" : "DELETE",
                commentPath(root, commentId) + "/likes/me", null);
    }

    /**
     * Validates the root through root() and limits comment IDs to 1-256 URL-safe characters, so
     * the path needs no encoding.
     */
    private String commentPath(final String root, final String commentId) {
        if (!commentId.matches("[A-Za-z0-9_-]{1,256}")) throw new IllegalArgumentException("Invalid comment ID");
        return root(root) + "/comments/" + commentId;
    }

    /**
     * Mutates the comment objects in place. The like set holds the parentPath of every returned
     * like, and summaries are matched to comments by position, so a summary list shorter than the
     * comments leaves the remaining comments without likeCount.
     */
    static void applyCommentLikes(
            final JsonArray comments, final JsonArray paths, final JsonObject summaries, final JsonObject likes
    ) {
        final Set<String> likedPaths = BedrockRealmData.array(likes, "likes").asList().stream()
                .filter(JsonElement::isJsonObject).map(JsonElement::getAsJsonObject)
                .map(like -> text(like, "parentPath")).collect(Collectors.toSet());
        final JsonArray counts = BedrockRealmData.array(summaries, "summaries");
        int index = 0;
        for (final JsonElement item : comments) {
            if (!item.isJsonObject()) continue;
            final JsonObject comment = item.getAsJsonObject();
            // Non-object items are skipped without advancing index, which keeps the position in
            // step with the paths list built the same way in comments().
            comment.addProperty("hasLiked", likedPaths.contains(paths.get(index).getAsString()));
            if (index < counts.size() && counts.get(index).isJsonObject()) {
                comment.addProperty("likeCount", BedrockRealmData.number(
                        counts.get(index).getAsJsonObject(), "likeCount"));
            }
            index++;
        }
    }

    public CompletableFuture<JsonObject> reports() {
        return send(BedrockRealmHttp.Endpoint.MODERATION, "GET", "clubs/" + clubId + "/reporteditems", null);
    }

    /**
     * Dismisses one reported item; deleted selects the reason Deleted, otherwise Ignored.
     */
    public CompletableFuture<JsonObject> dismissReport(final String id, final boolean deleted) {
        if (!id.matches("[A-Za-z0-9_-]{1,256}")) throw new IllegalArgumentException("Invalid report ID");
        final JsonObject body = new JsonObject();
        body.addProperty("reason", deleted ? "Deleted" : "Ignored");
        final JsonArray ids = new JsonArray();
        ids.add(id);
        body.add("reportedItemsDeleteRequests", ids);
        return send(BedrockRealmHttp.Endpoint.MODERATION, "POST", "clubs/" + clubId + "/reporteditems/batch/delete", body);
    }

    /**
     * Reports a story, or one of its comments when commentId is not blank, either as Xbox feedback
     * against the author or to the club's own moderation queue.
     */
    public CompletableFuture<JsonObject> report(
            final String root, final String author, final String reason, final boolean xbox, final String commentId
    ) {
        // Called only to validate the root; its return value is not needed because root is used
        // directly below.
        root(root);
        // The reason must be non-blank and at most 1000 characters.
        if (reason.isBlank() || reason.length() > 1000) throw new IllegalArgumentException("Enter a report reason");
        final boolean comment = !commentId.isBlank();
        if (comment && !commentId.matches("[A-Za-z0-9_-]{1,256}")) throw new IllegalArgumentException("Invalid comment ID");
        // The evidence ID is the story root itself, or for a comment the root prefixed with the
        // comments host plus "/comments/" and the ID.
        final String content = comment ? "comments.xboxlive.com/" + root + "/comments/" + commentId : root;
        final JsonObject body = new JsonObject();
        // Xbox feedback is addressed to the author's XUID, which must be numeric, and carries the
        // club ID as context.
        if (xbox) {
            body.addProperty("FeedbackType", comment ? "UserContentComment" : "UserContentActivityFeed");
            body.addProperty("TextReason", reason);
            body.addProperty("EvidenceId", content);
            body.addProperty("FeedbackContext", "Club");
            body.addProperty("ClubId", clubId);
            return send(BedrockRealmHttp.Endpoint.FEEDBACK, "POST", "users/xuid(" + playerId(author) + ")/feedback", body);
        }
        // The club moderation report uses lowercase keys and different content type names from the
        // Xbox feedback body.
        body.addProperty("contentType", comment ? "comment" : "activityFeedItem");
        body.addProperty("textReason", reason);
        body.addProperty("contentId", content);
        return send(BedrockRealmHttp.Endpoint.MODERATION, "POST", "clubs/" + clubId + "/reporteditems", body);
    }

    public CompletableFuture<JsonObject> markRead(final String root) {
        return send(BedrockRealmHttp.Endpoint.COMMENTS, "PUT", root(root) + "/relationships/view/me", null);
    }

    public CompletableFuture<JsonObject> like(final String root, final boolean liked) {
        return send(BedrockRealmHttp.Endpoint.COMMENTS_WRITE, liked ? "PUT" : "DELETE", root(root) + "/likes/me", null);
    }

    /**
     * The XUID is validated and sent in the body next to the text. The trailing slash in the path
     * is part of the request.
     */
    public CompletableFuture<JsonObject> comment(final String root, final String xuid, final String text) {
        validateText(text, false);
        final JsonObject body = new JsonObject();
        body.addProperty("text", text);
        body.addProperty("xuid", playerId(xuid));
        return send(BedrockRealmHttp.Endpoint.COMMENTS_WRITE, "POST", root(root) + "/comments/", body);
    }

    public CompletableFuture<JsonObject> post(final String xuid, final String text) {
        validateText(text, false);
        // The XUID is only validated here; a text post body does not include it.
        playerId(xuid);
        final JsonObject body = new JsonObject();
        body.addProperty("postType", "Text");
        body.addProperty("postText", text);
        final JsonObject timeline = new JsonObject();
        timeline.addProperty("timeLineType", "Club");
        timeline.addProperty("timeLineOwner", clubId);
        final JsonArray timelines = new JsonArray();
        timelines.add(timeline);
        body.add("timelines", timelines);
        return send(BedrockRealmHttp.Endpoint.POSTS, "POST", "users/me/posts", body);
    }

    /**
     * Uploads the screenshot first, then creates an XboxLink post that refers to the upload by the
     * returned locator.
     */
    public CompletableFuture<JsonObject> post(final String xuid, final String text, final Path screenshot) {
        // Without a screenshot this falls back to a text post, which requires non-blank text.
        if (screenshot == null) return post(xuid, text);
        validateText(text, true);
        playerId(xuid);
        // Returned as a failed future rather than thrown, unlike the argument checks above.
        if (account == null) return CompletableFuture.failedFuture(
                new IllegalStateException("Screenshot upload requires an account"));
        return BedrockRealmScreenshot.upload(account, screenshot, xuid, transport).thenCompose(locator -> {
            final JsonObject body = new JsonObject();
            body.addProperty("postType", "XboxLink");
            body.addProperty("postText", text);
            final JsonObject data = new JsonObject();
            data.addProperty("locator", locator);
            body.add("postTypeData", data);
            final JsonObject timeline = new JsonObject();
            timeline.addProperty("timeLineType", "Club");
            timeline.addProperty("timeLineOwner", clubId);
            final JsonArray timelines = new JsonArray();
            timelines.add(timeline);
            body.add("timelines", timelines);
            return send(BedrockRealmHttp.Endpoint.POSTS, "POST", "users/me/posts", body);
        });
    }

    static void validateText(final String text, final boolean screenshot) {
        // Allows at most 350 chars and 10 lines. The -1 limit keeps trailing empty parts, so
        // "a\nb\n" counts as three lines. Blank text passes only with a screenshot.
        if ((!screenshot && text.isBlank()) || text.length() > 350 || text.split("\\R", -1).length > 10) {
            throw new IllegalArgumentException("Use up to 350 characters and 10 lines");
        }
    }

    private static String playerId(final String xuid) {
        if (!xuid.matches("[0-9]{1,20}")) throw new IllegalArgumentException("Invalid Xbox player");
        return xuid;
    }

    private String root(final String value) {
        // Accepts only a player post path on this club's timeline, e.g.
        // "userposts.xboxlive.com/users/xuid(7)/posts/ab_1/timelines/Club/42" for club 42, and
        // returns it unchanged.
        if (!value.matches("userposts\\.xboxlive\\.com/users/xuid\\([0-9]{1,20}\\)/posts/[A-Za-z0-9_-]{1,256}/timelines/Club/" + clubId)) {
            throw new IllegalArgumentException("Story belongs to another club or has an invalid path");
        }
        return value;
    }

    private CompletableFuture<JsonObject> send(
            final BedrockRealmHttp.Endpoint endpoint, final String method, final String path, final JsonElement body
    ) {
        // Callers always receive an object, so a reply that is an array, a primitive or JSON null
        // becomes an empty JsonObject.
        return transport.send(new BedrockRealmHttp.Request(endpoint, method, path, body))
                .thenApply(json -> json.isJsonObject() ? json.getAsJsonObject() : new JsonObject());
    }

    /**
     * Combines feed posts with club events into one list, newest first. Each event linked to a
     * post through clubsPostId is attached to that post's story, and each unlinked event becomes
     * its own placeholder story.
     */
    public static List<Story> merge(final JsonArray posts, final JsonArray events) {
        // If several events share a clubsPostId, the last one wins.
        final Map<String, JsonObject> eventPosts = new LinkedHashMap<>();
        for (final JsonElement element : events) {
            if (!element.isJsonObject()) continue;
            final JsonObject event = element.getAsJsonObject();
            if (!text(event, "clubsPostId").isBlank()) {
                eventPosts.put(text(event, "clubsPostId"), event);
            }
        }
        final Map<String, Story> merged = new LinkedHashMap<>();
        for (final JsonElement element : posts) {
            if (!element.isJsonObject()) continue;
            final JsonObject post = element.getAsJsonObject();
            final String root = text(post, "itemRoot");
            // Takes the segment after "/posts/", so ".../posts/abc/timelines/Club/9" gives "abc".
            // Posts without it are dropped, and a later post with the same ID replaces an earlier
            // one.
            final String id = root.contains("/posts/")
                    ? root.substring(root.indexOf("/posts/") + 7).split("/")[0] : "";
            if (id.isBlank()) continue;
            final JsonObject event = eventPosts.get(id);
            final JsonObject author = post.has("authorInfo") && post.get("authorInfo").isJsonObject()
                    ? post.getAsJsonObject("authorInfo") : new JsonObject();
            // Falls back to ugcCaption when itemText is blank.
            final String body = !text(post, "itemText").isBlank() ? text(post, "itemText")
                    : text(post, "ugcCaption");
            // The image is screenshotUri, else itemImage, else the first https locatorUri from
            // postContentLocators, else blank.
            String image = text(post, "screenshotUri");
            if (image.isBlank()) image = text(post, "itemImage");
            if (image.isBlank() && post.has("postContentLocators") && post.get("postContentLocators").isJsonArray()) {
                for (final JsonElement locator : post.getAsJsonArray("postContentLocators")) {
                    if (locator.isJsonObject() && text(locator.getAsJsonObject(), "locatorUri").startsWith("https://")) {
                        image = text(locator.getAsJsonObject(), "locatorUri");
                        break;
                    }
                }
            }
            merged.put(id, new Story(id, root, text(post, "userXuid"), text(author, "name"),
                    body, image, text(post, "date"), event,
                    post.has("hasLiked") && post.get("hasLiked").getAsBoolean()));
        }
        for (final JsonElement element : events) {
            if (!element.isJsonObject()) continue;
            final JsonObject event = element.getAsJsonObject();
            final String postId = text(event, "clubsPostId");
            // Events already attached to a post are skipped; the rest are keyed by clubsPostId, or
            // by their own id if that is blank.
            if (!postId.isBlank() && merged.containsKey(postId)) continue;
            final String id = postId.isBlank() ? text(event, "id") : postId;
            if (id.isBlank()) continue;
            // putIfAbsent keeps an existing story, so an event cannot replace a post or an earlier
            // event with the same ID.
            merged.putIfAbsent(id, new Story(
                    id, "", "", "Realm event", "", "", text(event, "timestamp"), event, false));
        }
        // Unparseable timestamps sort as the epoch and so come last; the sort is stable, so ties
        // keep posts before events in input order.
        return merged.values().stream()
                .sorted(Comparator.comparing(Story::time).reversed())
                .toList();
    }

    public record Story(
            String id, String root, String authorId, String author, String body,
            String image, String timestamp, JsonObject event, boolean liked
    ) {
        /**
         * A blank or malformed timestamp parses to the epoch instead of throwing.
         */
        Instant time() {
            try {
                return Instant.parse(timestamp);
            } catch (final RuntimeException ignored) {
                return Instant.EPOCH;
            }
        }
    }

    /**
     * Missing keys and non-primitive values read as an empty string, which is why callers test
     * isBlank instead of null.
     */
    private static String text(final JsonObject object, final String key) {
        final JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    private static String encode(final String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}

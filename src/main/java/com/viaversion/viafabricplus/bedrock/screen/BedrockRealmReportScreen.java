/*
 * Builds the panel for reporting a Realm story or a comment on one, with one row for the Realm
 * owner and one for Xbox. Either Report button opens a text prompt for the reason. Submitting that
 * prompt calls stories.report with the root, author, reason, comment and a flag for which
 * destination was picked, then closes this panel.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.bedrock.realms.BedrockRealmStories;

import java.util.List;
import java.util.concurrent.CompletableFuture;

final class BedrockRealmReportScreen extends BedrockRealmPanelScreen {
    private final BedrockRealmStories stories;
    private final String root;
    private final String author;
    private final String comment;

    BedrockRealmReportScreen(
        final BedrockRealmStories stories,
        final String root,
        final String author,
        final String comment
    ) {
        // A blank comment means the story itself is being reported, so an empty comment gives the
        // title "Report story".
        super(comment.isBlank() ? "Report story" : "Report comment");
        this.stories = stories;
        this.root = root;
        this.author = author;
        this.comment = comment;
    }

    @Override
    protected CompletableFuture<List<Row>> fetch() {
        // The owner button's condition is always true. The Xbox button's condition holds only when
        // the whole author string is 1 to 20 ASCII digits, so "2535" qualifies and "Steve" does
        // not.
        return CompletableFuture.completedFuture(List.of(
            row(
                "owner", "Report to Realm owner",
                "The Realm's moderators can review this content.",
                new Control("Report", true, () -> reason(false))
            ),
            row(
                "xbox", "Report to Xbox", "Xbox moderators can review this content.",
                new Control("Report", author.matches("[0-9]{1,20}"), () -> reason(true))
            )
        ));
    }

    /**
     * The prompt starts empty, passes 1000 as its limit and rejects blank input. The xbox flag
     * picks the title and is forwarded unchanged to stories.report.
     */
    private void reason(final boolean xbox) {
        new BedrockRealmValueScreen(
            xbox ? "Report to Xbox" : "Report to Realm owner", "",
            "Describe why you are reporting this content", 1000, value -> !value.isBlank(),
            value -> stories.report(root, author, value, xbox, comment), this::onClose
        ).open(this);
    }
}

/*
 * Keeps a Minecoin balance button and a "+" shop-link button in the top-right corner of a host
 * screen. The host adds `buttons()` as widgets and calls `tick()` every tick. The balance is
 * fetched asynchronously with `BedrockMarketplaceTransactions.minecoins` for the currently
 * signed-in account, and results are applied on the client thread. The `request` counter discards
 * replies that belong to an older request or an earlier account. `pending` and `refreshAgain`
 * merge refresh requests made while a fetch is running into a single follow-up fetch.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockMarketplaceTransactions;

import java.net.URI;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;

final class BedrockMinecoinWallet {

    private static final URI SHOP = URI.create("https://www.minecraft.net/en-us/marketplace/buy-minecoins");
    /**
     * Stored in nanoseconds so it can be added directly to `System.nanoTime()`.
     */
    private static final long REFRESH_INTERVAL = TimeUnit.SECONDS.toNanos(30);

    private final Screen screen;
    private final Button balance;
    private final Button buy;
    private final boolean compact;
    private Component description = Component.empty();
    private boolean hasBalance;
    private BedrockAuthManager account;
    private int request;
    private boolean pending;
    private boolean refreshAgain;
    private boolean windowActive;
    private long nextRefresh;

    BedrockMinecoinWallet(final Screen screen) {
        this.screen = screen;
        // Width is half of the space left after 140 pixels, minus 38, clamped to 24–120. A
        // 400-pixel screen gives 92 and full labels; a 300-pixel screen gives 42 and the short
        // labels.
        int width = Math.min(120, Math.max(24, (screen.width - 140) / 2 - 38));
        this.compact = width < 90;
        this.balance = Button.builder(Component.empty(), button -> refresh())
                .bounds(screen.width - width - 30, 4, width, 20)
                .createNarration(supplier -> this.description.copy())
                .build();
        Component buyTitle = Component.translatable("bedrock_marketplace.viafabricplus.buy_minecoins");
        this.buy = Button.builder(Component.literal("+"), ConfirmLinkScreen.confirmLink(screen, SHOP))
                .bounds(screen.width - 26, 4, 20, 20)
                .tooltip(Tooltip.create(buyTitle))
                .createNarration(supplier -> Component.translatable("bedrock_marketplace.viafabricplus.buy_minecoins"))
                .build();
        this.windowActive = Minecraft.getInstance().isWindowActive();
        refresh();
    }

    List<Button> buttons() {
        return List.of(this.balance, this.buy);
    }

    void tick() {
        boolean active = Minecraft.getInstance().isWindowActive();
        // Refreshes when the account changes, when the window regains focus, or when the 30-second
        // interval has passed while the window is focused.
        if (this.account != ViaFabricPlusBedrock.impl().account().get() || active && (!this.windowActive || System.nanoTime() >= this.nextRefresh)) {
            refresh();
        }
        this.windowActive = active;
    }

    @SuppressWarnings("DataFlowIssue")
    void refresh() {
        BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        // An account change bumps `request` so any fetch still running for the old account is
        // ignored, and resets the flags so a new fetch starts at once.
        if (this.account != account) {
            this.request++;
            this.account = account;
            this.pending = false;
            this.refreshAgain = false;
            this.hasBalance = false;
        }
        // The next automatic refresh is pushed back even when this call only queues a follow-up.
        this.nextRefresh = System.nanoTime() + REFRESH_INTERVAL;
        this.buy.active = account != null;
        this.balance.active = account != null;
        if (account == null) {
            showBalance(
                    Component.translatable("bedrock_marketplace.viafabricplus.wallet_sign_in"),
                    Component.translatable("bedrock_marketplace.viafabricplus.wallet_sign_in_short")
            );
            return;
        }
        // While a fetch is running, the call only marks that one more fetch is needed after it
        // finishes.
        if (this.pending) {
            this.refreshAgain = true;
            return;
        }
        this.pending = true;
        int request = ++this.request;
        // An existing balance stays visible during later refreshes; the loading text appears only
        // when there is none yet.
        if (!this.hasBalance) {
            showBalance(
                    Component.translatable("bedrock_marketplace.viafabricplus.wallet_loading"),
                    Component.literal("...")
            );
        }
        BedrockMarketplaceTransactions.minecoins(account).whenComplete((value, error) -> Minecraft.getInstance().execute(() -> {
            // Replies are ignored if a newer request was started or the signed-in account changed
            // meanwhile.
            if (request != this.request || ViaFabricPlusBedrock.impl().account().get() != account) return;
            this.pending = false;
            this.hasBalance = error == null;
            Component shortLabel;
            Component label;
            if (error == null) {
                // `Locale.ROOT` grouping gives a fixed format, for example 1234567 becomes
                // "1,234,567".
                String count = NumberFormat.getIntegerInstance(Locale.ROOT).format(value);
                shortLabel = Component.literal(count).withStyle(ChatFormatting.GOLD);
                label = Component.translatable("bedrock_marketplace.viafabricplus.wallet_balance", count).withStyle(ChatFormatting.GOLD);
            } else {
                label = Component.translatable("bedrock_marketplace.viafabricplus.wallet_failed");
                shortLabel = Component.literal("?");
                ViaFabricPlusBedrock.impl().logger().warn("Could not load the Minecoin balance", error);
            }
            showBalance(label, shortLabel);
            // Runs the single refresh queued while this fetch was pending.
            if (this.refreshAgain) {
                this.refreshAgain = false;
                refresh();
            }
        }));
    }

    private void showBalance(final Component label, final Component shortLabel) {
        this.description = label;
        // In compact mode the button shows the short form, while the tooltip and narration keep
        // the full text.
        this.balance.setMessage(this.compact ? shortLabel : label);
        this.balance.setTooltip(Tooltip.create(label.copy().append("\n")
                .append(Component.translatable("bedrock_marketplace.viafabricplus.wallet_refresh"))));
    }
}

/*
 * Reads a Bedrock account's Minecoin balance, redeems Xbox-linked entitlements, and buys wardrobe
 * items with Minecoins through the Marketplace. Each public method runs off the caller's thread
 * and returns a future that fails with a CompletionException wrapping the cause. Marketplace
 * requests built here carry the account's current Minecraft session header. Every response is
 * checked strictly, and any malformed shape becomes an IOException. A purchase counts as finished
 * only after polling shows the item owned in both the account keys and a reloaded item list.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;

public final class BedrockMarketplaceTransactions {
    private static final URI BALANCES = URI.create("https://entitlements.mktpl.minecraft-services.net/api/v1.0/currencies/virtual/balances");
    private static final URI VIRTUAL = URI.create("https://entitlements.mktpl.minecraft-services.net/api/v1.0/transaction/virtual");
    private static final URI XBOX_REDEMPTION = URI.create("https://entitlements.mktpl.minecraft-services.net/api/v1.0/transaction/redeem/xbox");
    private BedrockMarketplaceTransactions() {}

    public static CompletableFuture<Long> minecoins(BedrockAuthManager account) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                var response = BedrockMarketplaceAssets.request(HttpRequest.newBuilder(BALANCES)
                    .header("Authorization", account.getMinecraftSession().getUpToDate().getAuthorizationHeader())
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.noBody()), 2097152);
                return parseMinecoins(JsonParser.parseString(new String(response, StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    /**
     * Needs exactly one Minecoin entry in result.virtualCurrencyBalances and skips other currency
     * types. These all fail: a second Minecoin entry, a missing or non-numeric amount, a nonzero
     * fraction or a value outside long range (longValueExact throws), and a negative value.
     * Example: [{type:Minecoin, amount:150}] gives 150, and an empty array gives the no-balance
     * error.
     */
    static long parseMinecoins(JsonObject response) throws IOException {
        try {
            var balances = response.getAsJsonObject("result").getAsJsonArray("virtualCurrencyBalances");
            Long minecoins = null;
            for (var value : balances) {
                var currency = value.getAsJsonObject();
                if (!"Minecoin".equals(currency.get("type").getAsString())) continue;
                var amount = currency.get("amount");
                if (minecoins != null || amount == null || !amount.isJsonPrimitive() || !amount.getAsJsonPrimitive().isNumber()) {
                    throw new IOException("The Marketplace returned an invalid Minecoin balance");
                }
                minecoins = amount.getAsBigDecimal().longValueExact();
                if (minecoins < 0) throw new IOException("The Marketplace returned a negative Minecoin balance");
            }
            if (minecoins == null) throw new IOException("The Marketplace returned no Minecoin balance");
            return minecoins;
        } catch (RuntimeException e) {
            throw new IOException("The Marketplace returned an invalid Minecoin balance", e);
        }
    }

    /**
     * A fresh correlation ID is used per call. accountKeys runs only after the redemption result
     * parses, and if it throws, the whole future fails.
     */
    public static CompletableFuture<RedemptionResult> redeemXbox(BedrockAuthManager account) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                var body = redemptionRequest(account.getXboxUserProfile().getUpToDate().getId(),
                    account.getPlayFabXstsToken().getUpToDate().getAuthorizationHeader(), UUID.randomUUID());
                var result = parseRedemption(transaction(account, XBOX_REDEMPTION, body));
                BedrockMarketplaceAssets.accountKeys(account);
                return result;
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    /**
     * Shared by redemption and purchase. A reply that is not a JSON object throws from
     * getAsJsonObject.
     */
    private static JsonObject transaction(BedrockAuthManager account, URI endpoint, JsonObject body) throws Exception {
        return JsonParser.parseString(new String(BedrockMarketplaceAssets.request(HttpRequest.newBuilder(endpoint)
            .header("Authorization", account.getMinecraftSession().getUpToDate().getAuthorizationHeader())
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString())), 2097152), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * userId must be 1 to 20 digits and not zero. parseUnsignedLong also rejects 20-digit values
     * above the unsigned 64-bit range, such as 99999999999999999999. The token must match the
     * XBL3.0 x=...;... form with no CR or LF. The result is {CustomTags:{CorrelationId},
     * Redemption:{MarketplaceData:{userId, xboxAuthentication:{XboxToken}}}}.
     */
    static JsonObject redemptionRequest(String userId, String xboxToken, UUID correlation) throws IOException {
        try {
            if (userId == null || !userId.matches("[0-9]{1,20}") || Long.parseUnsignedLong(userId) == 0
                || xboxToken == null || !xboxToken.matches("XBL3\\.0 x=[^;\\r\\n]+;[^\\r\\n]+")) {
                throw new IOException("The account returned invalid Xbox redemption credentials");
            }
            var authentication = new JsonObject();
            authentication.addProperty("XboxToken", xboxToken);
            var marketplace = new JsonObject();
            marketplace.addProperty("userId", userId);
            marketplace.add("xboxAuthentication", authentication);
            var redemption = new JsonObject();
            redemption.add("MarketplaceData", marketplace);
            var tags = new JsonObject();
            tags.addProperty("CorrelationId", correlation.toString());
            var request = new JsonObject();
            request.add("CustomTags", tags);
            request.add("Redemption", redemption);
            return request;
        } catch (RuntimeException e) {
            throw new IOException("The account returned invalid Xbox redemption credentials", e);
        }
    }

    /**
     * succeeded and failed must be arrays of objects, but only their sizes are kept.
     * transactionIds must be present and may be empty. Example: two succeeded, none failed and ids
     * ["a"] give RedemptionResult(2, 0, [a]).
     */
    static RedemptionResult parseRedemption(JsonObject response) throws IOException {
        try {
            var result = response.getAsJsonObject("result");
            var succeeded = result.getAsJsonArray("succeeded");
            var failed = result.getAsJsonArray("failed");
            if (succeeded == null || failed == null) throw new IOException("The Marketplace returned an invalid redemption result");
            for (var value : succeeded) {
                if (!value.isJsonObject()) throw new IOException("The Marketplace returned an invalid redeemed offer");
            }
            for (var value : failed) {
                if (!value.isJsonObject()) throw new IOException("The Marketplace returned an invalid failed offer");
            }
            return new RedemptionResult(succeeded.size(), failed.size(), transactionIds(result.getAsJsonArray("transactionIds")));
        } catch (RuntimeException e) {
            throw new IOException("The Marketplace returned an invalid redemption result", e);
        }
    }

    public record RedemptionResult(int succeeded, int failed, List<String> transactionIds) {
        /**
         * List.copyOf makes the list unmodifiable and throws NullPointerException on a null list
         * or element.
         */
        public RedemptionResult {
            transactionIds = List.copyOf(transactionIds);
        }
    }

    /**
     * The selected item must still appear in a freshly loaded catalog with the same id, pack and
     * type. An owned item returns that list without a purchase. A changed price or redeem flag
     * fails instead of charging a different amount.
     */
    public static CompletableFuture<List<BedrockCharacterProfiles.WardrobeItem>> acquire(BedrockAuthManager account,
                                                                                        BedrockCharacterProfiles.Category category,
                                                                                        BedrockCharacterProfiles.WardrobeItem selected) {
        return BedrockCharacterProfiles.loadItems(account, category).thenCompose(items -> {
            var current = items.stream()
                .filter(item -> item.id().equals(selected.id())
                    && item.packId().equals(selected.packId())
                    && item.type().equals(selected.type()))
                .findFirst()
                .orElse(null);
            if (current == null) return CompletableFuture.failedFuture(
                new IOException("This offer is no longer in the catalog. Refresh the item list"));
            if (current.owned()) return CompletableFuture.completedFuture(items);
            if (current.price() != selected.price() || current.requiresRedeem() != selected.requiresRedeem()) {
                return CompletableFuture.failedFuture(new IOException("This offer changed. Refresh the item list"));
            }
            return CompletableFuture.runAsync(() -> {
                try {
                    // Published metadata is cross-checked in purchaseRequest before any Minecoins
                    // are spent. The response must then name the same offer.
                    var published = BedrockMarketplaceAssets.published(account, current.id());
                    var body = purchaseRequest(current, published, UUID.randomUUID());
                    validatePurchase(current, transaction(account, VIRTUAL, body));
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            }).thenCompose(v -> refreshOwnership(account, category, current, 0));
        });
    }

    /**
     * Checks up to five times (attempt 0 to 4), 500 ms apart, which is about two seconds of
     * waiting in all. Each check needs the pack id among the account keys and the item marked
     * owned in the reloaded category. Both lookups start together, and the combined value is the
     * list or null.
     */
    private static CompletableFuture<List<BedrockCharacterProfiles.WardrobeItem>> refreshOwnership(
        BedrockAuthManager account, BedrockCharacterProfiles.Category category,
        BedrockCharacterProfiles.WardrobeItem selected, int attempt) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return BedrockMarketplaceAssets.accountKeys(account).containsKey(selected.packId());
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }).thenCombine(BedrockCharacterProfiles.loadItems(account, category), (hasKey, items) -> hasKey && items.stream()
            .anyMatch(item -> item.id().equals(selected.id())
                && item.packId().equals(selected.packId())
                && item.owned()) ? items : null)
            .thenCompose(items -> {
                if (items != null) return CompletableFuture.completedFuture(items);
                if (attempt >= 4) return CompletableFuture.failedFuture(new IOException(
                    "The purchase was accepted but its assets are not ready. Refresh the item list"));
                // The delayed executor waits without blocking a thread. Each retry chains a new
                // future through thenCompose.
                return CompletableFuture.runAsync(() -> {}, CompletableFuture.delayedExecutor(500, TimeUnit.MILLISECONDS))
                    .thenCompose(v -> refreshOwnership(account, category, selected, attempt + 1));
            });
    }

    /**
     * Rejects owned items, negative prices, a non-UUID id or packId, a mismatched published Id,
     * and a ContentType other than PersonaDurable. DisplayProperties.price must be an exact
     * integer equal to the item price. Some persona_piece packIdentity must carry the packId.
     */
    static JsonObject purchaseRequest(BedrockCharacterProfiles.WardrobeItem selected, JsonObject published,
                                      UUID correlation) throws IOException {
        try {
            UUID.fromString(selected.id());
            UUID.fromString(selected.packId());
            if (selected.owned() || selected.price() < 0 || !selected.id().equals(published.get("Id").getAsString())
                || !"PersonaDurable".equals(published.get("ContentType").getAsString())) {
                throw new IOException("The selected offer cannot be purchased");
            }
            var properties = published.getAsJsonObject("DisplayProperties");
            var price = properties.get("price");
            if (price == null || !price.isJsonPrimitive() || !price.getAsJsonPrimitive().isNumber()
                || price.getAsBigDecimal().intValueExact() != selected.price()) {
                throw new IOException("The offer price changed. Refresh the item list");
            }
            boolean matchesPack = false;
            for (var pack : properties.getAsJsonArray("packIdentity")) {
                var identity = pack.getAsJsonObject();
                // Using |= keeps scanning after a match, so a malformed later entry still throws.
                matchesPack |= "persona_piece".equals(identity.get("type").getAsString())
                    && selected.packId().equals(identity.get("uuid").getAsString());
            }
            if (!matchesPack) throw new IOException("The offer has a different pack identity");
            var currency = new JsonObject();
            // The Minecoin amount is sent as a string, for example "150".
            currency.addProperty("Amount", Integer.toString(selected.price()));
            currency.addProperty("Type", "Minecoin");
            var tags = new JsonObject();
            tags.addProperty("CorrelationId", correlation.toString());
            var request = new JsonObject();
            request.add("CustomTags", tags);
            request.addProperty("OfferId", selected.id());
            request.addProperty("StoreId", "");
            request.add("VirtualCurrency", currency);
            return request;
        } catch (RuntimeException e) {
            throw new IOException("The catalog returned invalid purchase metadata", e);
        }
    }

    /**
     * result.offerId must equal the item id, and transactionIds must be a non-empty array of valid
     * IDs. The parsed list is only validated.
     */
    static void validatePurchase(BedrockCharacterProfiles.WardrobeItem selected, JsonObject response) throws IOException {
        try {
            var result = response.getAsJsonObject("result");
            if (!selected.id().equals(result.get("offerId").getAsString())
                || result.getAsJsonArray("transactionIds").isEmpty()) {
                throw new IOException("The Marketplace returned an invalid purchase result");
            }
            transactionIds(result.getAsJsonArray("transactionIds"));
        } catch (RuntimeException e) {
            throw new IOException("The Marketplace returned an invalid purchase result", e);
        }
    }

    /**
     * Each ID must be a non-blank JSON string of at most 256 characters, so a number such as 5
     * fails. One bad entry rejects the whole array.
     */
    private static List<String> transactionIds(JsonArray values) throws IOException {
        if (values == null) throw new IOException("The Marketplace returned no transaction IDs");
        var ids = new ArrayList<String>(values.size());
        for (var id : values) {
            if (!id.isJsonPrimitive() || !id.getAsJsonPrimitive().isString()
                || id.getAsString().isBlank() || id.getAsString().length() > 256) {
                throw new IOException("The Marketplace returned an invalid transaction ID");
            }
            ids.add(id.getAsString());
        }
        return List.copyOf(ids);
    }
}

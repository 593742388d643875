/*
 * Shows a Realm's server limits, taken from serverSettings, as rows whose Change button opens a
 * prompt bounded by each setting's min and max. A subscription row opens SubscriptionScreen, which
 * lists selected primitive fields of the subscription response. A global button opens
 * RegionScreen, which lists the automatic, closest-to-owner and named regions. Choosing a region
 * asks for confirmation and then saves it with saveRegion. Permission keys tested through can gate
 * the controls, and changed runs after each successful change.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.Blaze3D;
import com.viaversion.viafabricplus.bedrock.realms.BedrockRealmData;
import com.viaversion.viafabricplus.bedrock.realms.BedrockRealmHubService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

final class BedrockRealmServerScreen extends BedrockRealmPanelScreen {
    private final BedrockRealmHubService service;
    private final Predicate<String> can;
    private final Runnable changed;

    BedrockRealmServerScreen(
        final BedrockRealmHubService service,
        final Predicate<String> can,
        final Runnable changed
    ) {
        super("Server settings");
        this.service = service;
        this.can = can;
        this.changed = changed;
        // The region button shares the "settings" permission with the limit controls.
        global(new Control("Region settings", this.can.test("settings"), () -> new RegionScreen().open(this)));
    }

    @Override
    protected CompletableFuture<List<Row>> fetch() {
        return service.serverSettings().thenApply(response -> {
            final JsonObject settings = BedrockRealmData.result(response);
            final List<Row> rows = new ArrayList<>();
            // The three keys are read in this fixed order. A missing or empty object skips its
            // row.
            for (final String key : List.of("playerCount", "renderDistance", "simDistance")) {
                final JsonObject value = BedrockRealmData.object(settings, key);
                if (value.isEmpty())
                    continue;
                // Player count is read as "playerCount" but written back as "maxPlayers". The
                // other two keys are written unchanged.
                final String setting = key.equals("playerCount") ? "maxPlayers" : key;
                // Falls back to "defaultValue" when "current" is absent or JSON null.
                final long current = value.get("current") == null || value.get("current").isJsonNull()
                    ? BedrockRealmData.number(value, "defaultValue") : BedrockRealmData.number(value, "current");
                // The bounds feed both the hint and the validator, so min 2 and max 10 give "Enter
                // a value from 2 to 10".
                final int min = (int) BedrockRealmData.number(value, "min");
                final int max = (int) BedrockRealmData.number(value, "max");
                final String label = key.equals("playerCount") ? "Player limit"
                    : key.equals("renderDistance") ? "Render distance" : "Simulation distance";
                // The prompt is prefilled with the current value, passes 4 as its limit and checks
                // input with BedrockRealmOptionsScreen.integer against the same bounds.
                rows.add(row(
                    key, label, Long.toString(current), new Control(
                    "Change", can.test("settings"), () -> new BedrockRealmValueScreen(
                    label, Long.toString(current), "Enter a value from " + min + " to " + max,
                    4, input -> BedrockRealmOptionsScreen.integer(input, min, max),
                    input -> service.setServerLimit(setting, Integer.parseInt(input)),
                    () -> {
                        changed.run();
                        reload();
                    }
                ).open(this)
                )
                ));
            }
            // Added even when none of the limit rows were present.
            rows.add(row(
                "subscription", "Subscription", BedrockRealmData.text(settings, "tier"),
                new Control("View subscription", can.test("subscription:view"), () -> new SubscriptionScreen().open(this))
            ));
            return List.copyOf(rows);
        });
    }

    private final class SubscriptionScreen extends BedrockRealmPanelScreen {
        SubscriptionScreen() {
            super("Realm subscription");
            global(new Control("Manage Microsoft subscriptions", can.test("subscription"), () -> Blaze3D.openUri(URI.create("https://account.microsoft.com/services"))));
        }

        @Override
        protected CompletableFuture<List<Row>> fetch() {
            return service.subscription().thenApply(response -> {
                final List<Row> rows = new ArrayList<>();
                final JsonObject subscription = BedrockRealmData.result(response);
                // Missing or non-primitive fields are skipped. Labels split camelCase at
                // lower-to-upper boundaries, so "daysLeft" becomes "days Left".
                for (final String key : List.of("type", "startDate", "daysLeft", "expirationDate", "autoRenew", "expired")) {
                    if (!subscription.has(key) || !subscription.get(key).isJsonPrimitive())
                        continue;
                    rows.add(row(key, key.replaceAll("([a-z])([A-Z])", "$1 $2"), BedrockRealmData.text(subscription, key)));
                }
                return List.copyOf(rows);
            });
        }
    }

    private final class RegionScreen extends BedrockRealmPanelScreen {
        RegionScreen() {
            super("Realm region");
        }

        @Override
        protected CompletableFuture<List<Row>> fetch() {
            return service.regions().thenApply(response -> {
                final List<Row> rows = new ArrayList<>();
                // Preference code 0 means automatic, 1 means closest to owner and 2 means a named
                // region. The first two send an empty region name.
                rows.add(row("automatic", "Automatic region", "Choose a region automatically.", new Control("Select", true, () -> choose("", 0))));
                rows.add(row("owner", "Closest to owner", "Choose a region near the Realm owner.", new Control("Select", true, () -> choose("", 1))));
                // Entries that are not objects or have a blank regionName are skipped. The name
                // doubles as the row key.
                for (final JsonElement element : BedrockRealmData.array(response, "regionDataList")) {
                    if (!element.isJsonObject())
                        continue;
                    final JsonObject region = element.getAsJsonObject();
                    final String name = BedrockRealmData.text(region, "regionName");
                    if (name.isBlank())
                        continue;
                    rows.add(row(
                        name, name, "Service quality: " + BedrockRealmData.text(region, "serviceQuality"),
                        new Control("Select", true, () -> choose(name, 2))
                    ));
                }
                return List.copyOf(rows);
            });
        }

        private void choose(final String region, final int preference) {
            // For example, choose("East", 2) builds
            // {"regionSelectionPreference":2,"preferredRegion":"East"}, which saveRegion sends
            // only after the user confirms.
            final JsonObject value = new JsonObject();
            value.addProperty("regionSelectionPreference", preference);
            value.addProperty("preferredRegion", region);
            confirm(
                "Change Realm region?", "The Realm may restart to apply this region.",
                () -> service.saveRegion(value), changed
            );
        }
    }
}

/*
 * Stores, per account, the Bedrock character chosen for play, and turns it into the skin data sent
 * to servers. Each public operation is synchronized and runs read, change, write on one JSON
 * document. read returns a document holding only the format when the file is missing. The import
 * methods add a classic or persona entry, with its images as Base64 PNG, and set the selection;
 * write then replaces the file through a temporary one. load rebuilds an Appearance from the entry
 * the selection names, decoding images through the same size-checked PNG reader the static read
 * methods use, and Appearance.skinData turns it into a SkinData.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;
import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;
import net.raphimc.minecraftauth.xbl.model.XblUserProfile;
import net.raphimc.viabedrock.protocol.model.SkinData;

/// The character each account plays with on Bedrock servers: the default skin, a classic skin from a skin pack or
/// the account's persona. One file per account under `<game directory>/viafabricplus-bedrock/appearances/`, named
/// by the SHA-256 of the account id; the last imported classic skin and persona are both kept, so the choice can
/// move between them without importing again.
public final class BedrockAppearanceStore {
    /**
     * Written into every new document and required on read. Any other value makes read fail rather
     * than guess at the layout.
     */
    private static final int FORMAT = 1;
    /**
     * 96 MiB, which is 100,663,296 bytes. It is checked against the file size before reading and
     * against the encoded JSON before writing.
     */
    private static final int MAX_FILE_BYTES = 96 * 1024 * 1024;
    /**
     * 24 MiB per encoded image, checked in image() before any decoding.
     */
    private static final int MAX_IMAGE_BYTES = 24 * 1024 * 1024;
    /**
     * Side limit used only when readPersona reads a persona image back.
     */
    private static final int MAX_PERSONA_SIDE = 2048;
    /**
     * Side limit for classic textures that have their own model, and, with the height halved to
     * 512, for capes.
     */
    private static final int MAX_TEXTURE_SIDE = 1024;
    /**
     * Resolved on every file() call, not once. So the public constructor reaches the game instance
     * only when a file is actually read or written.
     */
    private final Supplier<Path> directory;

    /// The store of the running client, saved under its game directory.
    public BedrockAppearanceStore() {
        this(() -> Minecraft.getInstance().gameDirectory.toPath().resolve("viafabricplus-bedrock").resolve("appearances"));
    }

    BedrockAppearanceStore(final Supplier<Path> directory) {
        this.directory = directory;
    }

    /// The id the store files an account under: its Xbox user id, or the empty string when there is no account
    /// or its profile is not known yet.
    public static String accountId(final BedrockAuthManager account) {
        if (account == null) return "";
        final XblUserProfile profile = account.getXboxUserProfile().getCached();
        return profile == null || profile.getId() == null ? "" : profile.getId();
    }

    /// A classic skin: 64x32, 64x64 or 128x128 pixels.
    public static BufferedImage readSkin(final byte[] bytes) throws IOException {
        // Decodes with a 128x128 bound first, then keeps only the three classic shapes. For
        // example, 64x48 passes the bound but fails here, while 256x256 is refused before its
        // pixels are decoded.
        final BufferedImage image = image(bytes, 128, 128);
        final int width = image.getWidth();
        final int height = image.getHeight();
        if (!(width == 64 && (height == 32 || height == 64)) && !(width == 128 && height == 128)) {
            throw new IOException("The skin image has unsupported dimensions");
        }
        return image;
    }

    /// The texture of a skin with its own geometry: any size up to 1024 pixels a side.
    public static BufferedImage readTexture(final byte[] bytes) throws IOException {
        return image(bytes, MAX_TEXTURE_SIDE, MAX_TEXTURE_SIDE);
    }

    /// A cape: twice as wide as high, from 64x32 up to 1024x512 pixels, a power of two wide.
    public static BufferedImage readCape(final byte[] bytes) throws IOException {
        final BufferedImage image = image(bytes, MAX_TEXTURE_SIDE, MAX_TEXTURE_SIDE / 2);
        final int width = image.getWidth();
        // Three checks apply: at least 64 wide, exactly one set bit so the width is a power of
        // two, and a height of exactly half the width. For example, 128x64 passes, 96x48 fails
        // because 96 has two set bits, and 128x60 fails the ratio.
        if (width < 64 || Integer.bitCount(width) != 1 || image.getHeight() * 2 != width) {
            throw new IOException("The cape image has unsupported dimensions");
        }
        return image;
    }

    /// Saves the persona as the account's character and selects it.
    public synchronized Appearance importPersona(
        final String accountId, final BedrockPersonaModel.Converted model, final String profileHash,
        final String arm, final String skinColor, final BedrockPersonaProfile profile
    ) throws IOException {
        final Persona persona = new Persona(model.geometry(), model.resourcePatch(), profileHash, arm, skinColor, profile, model.animations());
        // The id sent for a persona is persona_ followed by its profile hash. A persona has no
        // cape, so its cape id is empty and its options are the empty set.
        final Appearance appearance = new Appearance(Selection.PERSONA, "slim".equals(arm), model.atlas(), null,
            "persona_" + profileHash, "", null, BedrockClassicOptions.EMPTY, persona);
        // Reading the whole document first keeps the saved classic skin when a persona is
        // imported, and the other way round. Only the persona entry and the selection change.
        final JsonObject document = read(accountId);
        document.add("persona", writePersona(appearance));
        document.addProperty("selection", Selection.PERSONA.name());
        write(accountId, document);
        return appearance;
    }

    /// Saves a classic skin of a pack as the account's character and selects it.
    public synchronized Appearance importPackSkin(
        final String accountId, final BedrockClassicSkinPack pack, final BedrockClassicSkinPack.Skin skin, final boolean slim
    ) throws IOException {
        // A blank skin id is refused before the file is touched, so a failed import leaves the
        // saved character as it was.
        if (skin.skinId().isBlank()) throw new IOException("The skin has no pack identity");
        final BufferedImage cape = pack.cape(skin);
        // The cape id is the skin's recipe id only when the pack actually yields a cape image. A
        // skin without one gets an empty cape id, so its full skin id is just its skin id.
        final Appearance appearance = new Appearance(Selection.CUSTOM, slim, pack.image(skin), cape, skin.skinId(),
            cape == null ? "" : skin.recipeId(), skin.model(), skin.options(), null);
        final JsonObject document = read(accountId);
        document.add("custom", writeCustom(appearance));
        document.addProperty("selection", Selection.CUSTOM.name());
        write(accountId, document);
        return appearance;
    }

    /// Selects which saved character the account uses; a classic skin or persona must have been imported first.
    public synchronized void select(final String accountId, final Selection selection) throws IOException {
        final JsonObject document = read(accountId);
        // STEVE's key is never looked up, so the default skin can always be chosen, while the
        // other two need their entry present. Only presence is checked, so a malformed entry
        // surfaces at the next load.
        if (selection != Selection.STEVE && !document.has(selection.key)) {
            throw new IOException("No " + selection.name().toLowerCase(Locale.ROOT) + " character is saved for this account");
        }
        document.addProperty("selection", selection.name());
        write(accountId, document);
    }

    /// The account's selected character; the default skin when nothing was saved.
    public synchronized Appearance load(final String accountId) throws IOException {
        final JsonObject document = read(accountId);
        try {
            // A document without a selection, including the fresh one read returns for a missing
            // file, gives the default skin. An unknown name makes valueOf throw, and that is
            // caught below.
            final Selection selection = document.has("selection")
                ? Selection.valueOf(document.get("selection").getAsString()) : Selection.STEVE;
            return switch (selection) {
                case STEVE -> Appearance.STEVE;
                // A missing entry makes getAsJsonObject return null. readCustom or readPersona
                // then throw their own IOException, which is not a RuntimeException and so passes
                // the catch below unchanged.
                case CUSTOM -> readCustom(document.getAsJsonObject("custom"));
                case PERSONA -> readPersona(document.getAsJsonObject("persona"));
            };
        } catch (final RuntimeException invalid) {
            throw new IOException("The saved Bedrock character is invalid", invalid);
        }
    }

    /// Whether the account plays with the persona saved from this character slot, unchanged since.
    public synchronized boolean usesAccountCharacter(final String accountId, final BedrockCharacterProfiles.Slot slot) throws IOException {
        // load throws for an unreadable or invalid file, so this method throws too rather than
        // answering false.
        final Appearance appearance = load(accountId);
        final Persona persona = appearance.persona();
        // Objects.equals lets a null hash, arm or colour on one side match only a null on the
        // other.
        return appearance.selection() == Selection.PERSONA && persona != null
            && Objects.equals(persona.profileHash(), slot.profileHash())
            && Objects.equals(persona.arm(), slot.arm())
            && Objects.equals(persona.skinColor(), slot.skinColor());
    }

    private Path file(final String accountId) {
        return directory.get().resolve(BedrockBuiltinAssets.hash(accountId.getBytes(StandardCharsets.UTF_8)) + ".json");
    }

    private JsonObject read(final String accountId) throws IOException {
        final byte[] bytes;
        try {
            // Files.size throws NoSuchFileException for a missing file, which is the only failure
            // turned into an empty document. The size check comes first, so an oversized file is
            // never loaded into memory.
            final Path file = file(accountId);
            if (Files.size(file) > MAX_FILE_BYTES) throw new IOException("The saved Bedrock character is too large");
            bytes = Files.readAllBytes(file);
        } catch (final NoSuchFileException absent) {
            final JsonObject document = new JsonObject();
            document.addProperty("format", FORMAT);
            return document;
        }
        try {
            final JsonObject document = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing format makes get return null, and the resulting NullPointerException is
            // caught below. A wrong number throws this IOException, which passes through
            // unwrapped.
            if (document.get("format").getAsInt() != FORMAT) throw new IOException("The saved Bedrock character has an unknown format");
            return document;
        } catch (final RuntimeException invalid) {
            throw new IOException("The saved Bedrock character is invalid", invalid);
        }
    }

    private void write(final String accountId, final JsonObject document) throws IOException {
        final byte[] bytes = document.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_FILE_BYTES) throw new IOException("The Bedrock character is too large to save");
        final Path file = file(accountId);
        Files.createDirectories(file.getParent());
        // The temporary file sits in the target directory, so the move stays on one file system
        // and can be atomic. Readers then see either the old document or the new one.
        final Path temporary = Files.createTempFile(file.getParent(), "appearance", ".tmp");
        try {
            Files.write(temporary, bytes);
            try {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (final AtomicMoveNotSupportedException unsupported) {
                // Falls back to a plain replacing move where the file system cannot move
                // atomically.
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary path no longer exists and this does nothing.
            // After a failed write or move it removes the leftover file.
            Files.deleteIfExists(temporary);
        }
    }

    private static JsonObject writeCustom(final Appearance appearance) throws IOException {
        final JsonObject json = new JsonObject();
        json.addProperty("slim", appearance.slim());
        json.addProperty("skin", png(appearance.skin()));
        // Without a cape the key is left out, and readCustom reads that absence back as no cape.
        if (appearance.cape() != null) json.addProperty("cape", png(appearance.cape()));
        json.addProperty("skinId", appearance.skinId());
        json.addProperty("capeId", appearance.capeId());
        // On load, the presence of the geometry key decides whether the skin is read with
        // readSkin's classic shapes or readTexture's free size, so the key is written only with a
        // model.
        if (appearance.model() != null) {
            json.addProperty("geometry", appearance.model().geometry());
            json.addProperty("geometryName", appearance.model().identifier());
        }
        json.add("options", appearance.options().write());
        return json;
    }

    private static Appearance readCustom(final JsonObject json) throws IOException {
        if (json == null) throw new IOException("No classic skin is saved for this account");
        final BedrockClassicModel model = json.has("geometry")
            ? BedrockClassicModel.read(json.get("geometry").getAsString(), json.get("geometryName").getAsString()) : null;
        final byte[] skin = Base64.getDecoder().decode(json.get("skin").getAsString());
        return new Appearance(Selection.CUSTOM, json.get("slim").getAsBoolean(),
            model == null ? readSkin(skin) : readTexture(skin),
            json.has("cape") ? readCape(Base64.getDecoder().decode(json.get("cape").getAsString())) : null,
            json.get("skinId").getAsString(), json.get("capeId").getAsString(), model,
            BedrockClassicOptions.read(json.getAsJsonObject("options")), null);
    }

    private static JsonObject writePersona(final Appearance appearance) throws IOException {
        final Persona persona = appearance.persona();
        final JsonObject json = new JsonObject();
        json.addProperty("skin", png(appearance.skin()));
        json.addProperty("skinId", appearance.skinId());
        json.addProperty("geometry", persona.geometry());
        json.addProperty("resourcePatch", persona.resourcePatch());
        json.addProperty("profileHash", persona.profileHash());
        json.addProperty("arm", persona.arm());
        json.addProperty("skinColor", persona.skinColor());
        json.add("profile", persona.profile().toJson());
        json.add("animations", BedrockPersonaAnimations.write(persona.animations()));
        return json;
    }

    private static Appearance readPersona(final JsonObject json) throws IOException {
        if (json == null) throw new IOException("No persona is saved for this account");
        final Persona persona = new Persona(json.get("geometry").getAsString(), json.get("resourcePatch").getAsString(),
            json.get("profileHash").getAsString(), json.get("arm").getAsString(), json.get("skinColor").getAsString(),
            BedrockPersonaProfile.fromJson(json.getAsJsonObject("profile")),
            BedrockPersonaAnimations.read(json.getAsJsonArray("animations")));
        // Persona images are read with the larger 2048 bound and no shape check. As at import, the
        // cape stays null, the cape id empty and the options empty.
        return new Appearance(Selection.PERSONA, "slim".equals(persona.arm()),
            image(Base64.getDecoder().decode(json.get("skin").getAsString()), MAX_PERSONA_SIDE, MAX_PERSONA_SIDE),
            null, json.get("skinId").getAsString(), "", null, BedrockClassicOptions.EMPTY, persona);
    }

    private static String png(final BufferedImage image) throws IOException {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        // ImageIO.write returns false when no PNG writer takes the image; this becomes an
        // exception instead of an empty string being saved.
        if (!ImageIO.write(image, "png", output)) throw new IOException("The character image cannot be saved");
        return Base64.getEncoder().encodeToString(output.toByteArray());
    }

    /// Decodes a PNG of at most the given size into ARGB pixels, checking the size before decoding.
    private static BufferedImage image(final byte[] bytes, final int maxWidth, final int maxHeight) throws IOException {
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_IMAGE_BYTES) {
            throw new IOException("The character image is missing or too large");
        }
        try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            // The reader is chosen from the bytes' content, so any other format is refused below
            // even if ImageIO could decode it.
            final var readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) throw new IOException("The character image is not a PNG image");
            final ImageReader reader = readers.next();
            try {
                if (!"png".equalsIgnoreCase(reader.getFormatName())) throw new IOException("The character image is not a PNG image");
                reader.setInput(stream);
                // Dimensions come from the header before read(0), so an image over the limits is
                // refused without allocating its pixels.
                final int width = reader.getWidth(0);
                final int height = reader.getHeight(0);
                if (width < 1 || height < 1 || width > maxWidth || height > maxHeight) {
                    throw new IOException("The character image has unsupported dimensions");
                }
                final BufferedImage decoded = reader.read(0);
                // Redrawing onto an INT_ARGB image gives every result the same pixel layout,
                // whatever colour type the PNG used, such as palette or greyscale.
                final BufferedImage argb = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                final Graphics2D graphics = argb.createGraphics();
                try {
                    graphics.drawImage(decoded, 0, 0, null);
                } finally {
                    graphics.dispose();
                }
                return argb;
            } finally {
                reader.dispose();
            }
        } catch (final RuntimeException invalid) {
            throw new IOException("The character image is invalid", invalid);
        }
    }

    public enum Selection {
        /// The game's default skin.
        STEVE(""),
        /// A classic skin imported from a skin pack.
        CUSTOM("custom"),
        /// The account's persona.
        PERSONA("persona");

        /**
         * The document property holding this choice's saved entry, which select checks for. The
         * empty key of STEVE is never used.
         */
        private final String key;

        Selection(final String key) {
            this.key = key;
        }
    }

    /// The persona parts of a character: its geometry and resource patch, the slot it came from and its pieces.
    public record Persona(String geometry, String resourcePatch, String profileHash, String arm, String skinColor,
                          BedrockPersonaProfile profile, List<SkinData.AnimationData> animations) {
        public Persona {
            // List.copyOf gives an unmodifiable list that later changes to the caller's list
            // cannot reach. It throws on a null list or a null element.
            animations = List.copyOf(animations);
        }
    }

    /// A character as it is sent in a skin: its images and ids, and either a classic model and options or a persona.
    public record Appearance(Selection selection, boolean slim, BufferedImage skin, BufferedImage cape, String skinId,
                             String capeId, BedrockClassicModel model, BedrockClassicOptions options, Persona persona) {
        /**
         * Holds no images. skinData returns null for it before any other field is read.
         */
        static final Appearance STEVE = new Appearance(Selection.STEVE, false, null, null, "", "", null, BedrockClassicOptions.EMPTY, null);

        /// The skin to send for this character, or null for the default skin (the protocol translator's own).
        /// `geometryData` is the geometry of a classic skin without its own model, e.g. the vanilla skin pack's.
        public SkinData skinData(final String geometryData) {
            if (selection == Selection.STEVE) return null;
            // The cape id is appended to the skin id. For example, skin id persona_h with an empty
            // cape id gives persona_h, while a classic skin with a cape gives its skin id followed
            // by the recipe id.
            final String fullSkinId = skinId + capeId;
            // A persona takes its resource patch, geometry, arm, skin colour, pieces and tints
            // from the saved persona, and ignores geometryData and the classic options.
            if (persona != null) {
                return new SkinData(skinId, "", persona.resourcePatch(), skin, persona.animations(), cape,
                    persona.geometry(), "", "", capeId, fullSkinId, persona.arm(), persona.skinColor(),
                    persona.profile().pieces(), persona.profile().tints(), false, true, false, true, false);
            }
            // Without its own model, a classic skin gets a patch naming the custom humanoid
            // geometry, or the slim one for slim arms. Whichever patch applies then goes through
            // options.resourcePatch.
            final String geometryPatch = model != null ? model.resourcePatch()
                : "{\"geometry\":{\"default\":\"" + (slim ? "geometry.humanoid.customSlim" : "geometry.humanoid.custom") + "\"}}";
            // A model's own geometry takes the place of geometryData. The arm type follows slim,
            // the colour is fixed at #0, and the third flag is set only when a cape image exists.
            return new SkinData(skinId, "", options.resourcePatch(geometryPatch), skin, List.of(), cape,
                model != null ? model.geometry() : geometryData, "", "", capeId, fullSkinId, slim ? "slim" : "wide", "#0",
                List.of(), List.of(), false, false, cape != null, true, false);
        }
    }
}

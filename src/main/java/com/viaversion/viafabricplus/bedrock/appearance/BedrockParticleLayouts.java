package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.Map;

/// The layouts of Bedrock's compiled particle format (magic `0x42434D7F`), keyed by the names `ref(...)` uses;
/// `BedrockParticleDefinition` reads the root layout `"Particle Effect Data"`.
///
/// The table is empty on purpose. Nothing in this project states the byte layout of a compiled particle effect
/// (the order of its fields, which of them are optional, how curves, events and each component are encoded), and a
/// guessed layout would turn compiled files into wrong particles rather than a clear error. With no layouts, a
/// compiled particle file fails with "Unknown particle layout: Particle Effect Data" (an IOException that the
/// loaders report and skip), and JSON particle files, which never consult this table, work as before. The class
/// builds nothing from `BedrockParticleDefinition`'s static fields, so its initialisation cannot fail and cannot
/// take the JSON path down with it.
final class BedrockParticleLayouts {
    private BedrockParticleLayouts() {
    }

    /**
     * Map.of() is immutable and empty, so every layout lookup finds nothing.
     */
    static Map<String, BedrockParticleDefinition.Layout> definitions() {
        return Map.of();
    }
}

/*
 * Stand-in for Minecraft's RenderPipeline (plain stand-in of the host, see README): a named pipeline and the state it
 * was built with (shaders, defines, bind group layouts, colour targets, depth, polygon mode, culling, vertex formats,
 * topology, push constants); the host compiles nothing. A builder starts from snippets, later ones overriding what
 * they set, defines and layouts adding up.
 */
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private final Identifier location;
    private final Shaders shaders;
    private final List<String> shaderDefines;
    private final List<BindGroupLayout> bindGroupLayouts;
    private final List<ColorTargetState> colorTargetStates;
    private final DepthStencilState depthStencilState;
    private final PolygonMode polygonMode;
    private final boolean cull;
    private final List<VertexFormat> vertexFormatBindings;
    private final PrimitiveTopology primitiveTopology;
    private final int pushConstantSize;

    public RenderPipeline(final Identifier location) {
        this(location, new Shaders(null, null), List.of(), List.of(), List.of(ColorTargetState.DEFAULT), null,
                PolygonMode.FILL, true, List.of(), PrimitiveTopology.TRIANGLES, 0);
    }

    private RenderPipeline(final Identifier location, final Shaders shaders, final List<String> shaderDefines,
                           final List<BindGroupLayout> bindGroupLayouts, final List<ColorTargetState> colorTargetStates,
                           final DepthStencilState depthStencilState, final PolygonMode polygonMode, final boolean cull,
                           final List<VertexFormat> vertexFormatBindings, final PrimitiveTopology primitiveTopology,
                           final int pushConstantSize) {
        this.location = location;
        this.shaders = shaders;
        this.shaderDefines = List.copyOf(shaderDefines);
        this.bindGroupLayouts = List.copyOf(bindGroupLayouts);
        this.colorTargetStates = List.copyOf(colorTargetStates);
        this.depthStencilState = depthStencilState;
        this.polygonMode = polygonMode;
        this.cull = cull;
        this.vertexFormatBindings = List.copyOf(vertexFormatBindings);
        this.primitiveTopology = primitiveTopology;
        this.pushConstantSize = pushConstantSize;
    }

    public static Builder builder(final Snippet... snippets) {
        final Builder builder = new Builder();
        for (final Snippet snippet : snippets) {
            builder.apply(snippet);
        }
        return builder;
    }

    public Identifier getLocation() {
        return location;
    }

    public Shaders getShaders() {
        return shaders;
    }

    public List<String> getShaderDefines() {
        return shaderDefines;
    }

    public List<BindGroupLayout> getBindGroupLayouts() {
        return bindGroupLayouts;
    }

    public List<ColorTargetState> getColorTargetStates() {
        return colorTargetStates;
    }

    /// The depth state, or null when depth is not used.
    public DepthStencilState getDepthStencilState() {
        return depthStencilState;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public boolean isCull() {
        return cull;
    }

    public List<VertexFormat> getVertexFormatBindings() {
        return vertexFormatBindings;
    }

    public PrimitiveTopology getPrimitiveTopology() {
        return primitiveTopology;
    }

    public int pushConstantSize() {
        return pushConstantSize;
    }

    @Override
    public String toString() {
        return "RenderPipeline[" + location + "]";
    }

    /// The vertex and fragment shader (null when not set).
    public record Shaders(Identifier vertex, Identifier fragment) {
    }

    public enum PolygonMode {
        FILL, WIREFRAME
    }

    /// Part of a pipeline's state; the first colour target count entries of the array are used.
    public record Snippet(Shaders shaders, Optional<List<String>> shaderDefines, Optional<List<BindGroupLayout>> bindGroupLayouts,
                          ColorTargetState[] colorTargetStates, int colorTargetCount,
                          Optional<DepthStencilState> depthStencilState, Optional<PolygonMode> polygonMode,
                          Optional<Boolean> cull, VertexFormat[] vertexFormatBindings,
                          Optional<PrimitiveTopology> primitiveTopology, int pushConstantSize) {
    }

    public static final class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private final List<String> shaderDefines = new ArrayList<>();
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private List<ColorTargetState> colorTargetStates = List.of(ColorTargetState.DEFAULT);
        private DepthStencilState depthStencilState;
        private PolygonMode polygonMode = PolygonMode.FILL;
        private boolean cull = true;
        private List<VertexFormat> vertexFormatBindings = List.of();
        private PrimitiveTopology primitiveTopology = PrimitiveTopology.TRIANGLES;
        private int pushConstantSize;

        private Builder() {
        }

        private void apply(final Snippet snippet) {
            if (snippet.shaders().vertex() != null) {
                vertexShader = snippet.shaders().vertex();
            }
            if (snippet.shaders().fragment() != null) {
                fragmentShader = snippet.shaders().fragment();
            }
            snippet.shaderDefines().ifPresent(shaderDefines::addAll);
            snippet.bindGroupLayouts().ifPresent(bindGroupLayouts::addAll);
            if (snippet.colorTargetCount() > 0) {
                colorTargetStates = List.of(Arrays.copyOf(snippet.colorTargetStates(), snippet.colorTargetCount()));
            }
            snippet.depthStencilState().ifPresent(depth -> depthStencilState = depth);
            snippet.polygonMode().ifPresent(mode -> polygonMode = mode);
            snippet.cull().ifPresent(value -> cull = value);
            if (snippet.vertexFormatBindings().length > 0) {
                vertexFormatBindings = List.of(snippet.vertexFormatBindings());
            }
            snippet.primitiveTopology().ifPresent(topology -> primitiveTopology = topology);
            pushConstantSize = Math.max(pushConstantSize, snippet.pushConstantSize());
        }

        public Builder withLocation(final Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(final Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        /// A vertex shader of the minecraft namespace, by path.
        public Builder withVertexShader(final String shader) {
            return withVertexShader(Identifier.parse(shader));
        }

        public Builder withFragmentShader(final Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        /// Adds a bind group layout the pipeline's shaders read.
        public Builder withBindGroupLayout(final BindGroupLayout layout) {
            bindGroupLayouts.add(layout);
            return this;
        }

        public Builder withShaderDefine(final String define) {
            shaderDefines.add(define);
            return this;
        }

        /// One colour target with the state.
        public Builder withColorTargetState(final ColorTargetState state) {
            colorTargetStates = List.of(state);
            return this;
        }

        public Builder withDepthStencilState(final DepthStencilState state) {
            depthStencilState = state;
            return this;
        }

        public Builder withPrimitiveTopology(final PrimitiveTopology topology) {
            primitiveTopology = topology;
            return this;
        }

        public Builder withCull(final boolean cull) {
            this.cull = cull;
            return this;
        }

        public RenderPipeline build() {
            if (location == null) {
                throw new IllegalStateException("Render pipeline without a location");
            }
            return new RenderPipeline(location, new Shaders(vertexShader, fragmentShader), shaderDefines, bindGroupLayouts,
                    colorTargetStates, depthStencilState, polygonMode, cull, vertexFormatBindings, primitiveTopology,
                    pushConstantSize);
        }
    }
}

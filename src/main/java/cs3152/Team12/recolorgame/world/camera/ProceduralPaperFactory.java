/*
 * Builds a seeded paper-stack model for a level rectangle: a jagged top sheet, a content outline
 * pulled in from it, and two under sheets that are shifted and rotated. The constructor reads each
 * tuning value once from an optional JsonValue and falls back to built-in defaults when the config
 * or a key is absent. create derives margin, roughness and inset from the shorter level side and
 * mixes the bounds and level seed into one seed. buildOutline walks the four rectangle edges and
 * pushes each sample outward by an EdgeProfile made of sine waves and tears. Each outline draws
 * from its own java.util.Random, so equal bounds, seed and config give equal geometry.
 */
package cs3152.Team12.recolorgame.world.camera;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.JsonValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Generates paper-stack geometry for a level.
 * <p>
 * Every paper layer is built around the given level bounds, with tuning values
 * read from an optional JSON config.
 */
public final class ProceduralPaperFactory {
    /**
     * Default samples per world unit of edge length, used only as the fallback for
     * segment_count_scale.
     */
    private static final int BASE_SEGMENTS_PER_UNIT = 2;
    /**
     * Fallback floor on samples per edge, so short edges still get enough points to show the waves
     * and tears.
     */
    private static final int MIN_SEGMENTS_PER_EDGE = 14;
    /**
     * Top and content layers sit unshifted and unrotated, so they share this zero offset.
     */
    private static final float CENTER_OFFSET = 0f;

    /**
     * Base margin is minDimension times the ratio, clamped to [min, max]; it is the resting
     * outward push of every edge.
     */
    private final float baseMarginRatio;
    private final float baseMarginMin;
    private final float baseMarginMax;

    /**
     * Roughness scales both the wave amplitude and the random part of each tear's depth.
     */
    private final float roughnessRatio;
    private final float roughnessMin;
    private final float roughnessMax;

    /**
     * Content inset is the distance each top-outline point is pulled toward the rectangle center
     * to form the content outline.
     */
    private final float contentInsetRatio;
    private final float contentInsetMin;
    private final float contentInsetMax;

    /**
     * The top sheet uses topTuning; both under sheets share underTuning and differ only by their
     * UnderLayerConfig.
     */
    private final EdgeTuning topTuning;
    private final EdgeTuning underTuning;
    private final UnderLayerConfig underLayer1;
    private final UnderLayerConfig underLayer2;

    private final float segmentCountScale;
    private final int segmentCountMin;

    /**
     * A null config is accepted: every read below passes a default, and a missing child object
     * reaches the readers as null.
     */
    public ProceduralPaperFactory(JsonValue config) {
        baseMarginRatio = readFloat(config, "base_margin_ratio", 0.024f);
        baseMarginMin = readFloat(config, "base_margin_min", 0.26f);
        baseMarginMax = readFloat(config, "base_margin_max", 1.15f);

        roughnessRatio = readFloat(config, "roughness_ratio", 0.008f);
        roughnessMin = readFloat(config, "roughness_min", 0.05f);
        roughnessMax = readFloat(config, "roughness_max", 0.24f);

        contentInsetRatio = readFloat(config, "content_inset_ratio", 0.022f);
        contentInsetMin = readFloat(config, "content_inset_min", 0.24f);
        contentInsetMax = readFloat(config, "content_inset_max", 0.75f);

        // Under-sheet defaults give shallower, narrower tears and weaker waves than the top (0.82
        // vs 1.0, 0.68 vs 0.85) but more tears (4–6 vs 3–5).
        topTuning = readEdgeTuning(config != null ? config.get("top_tuning") : null, 1.0f, 1.0f, 0.85f, 3, 5);
        underTuning = readEdgeTuning(config != null ? config.get("under_tuning") : null, 0.82f, 0.82f, 0.68f, 4, 6);
        // The defaults mirror the two under sheets: the first rotates +4.5° and shifts left within
        // [-1.35, -0.45], the second rotates -4.5° and shifts right within [0.45, 1.35].
        underLayer1 = readUnderLayerConfig(config != null ? config.get("under_layer_1") : null,
            1.04f, 0.92f, 101L, 4.5f, -0.02f, -1.35f, -0.45f, 1.0f);
        underLayer2 = readUnderLayerConfig(config != null ? config.get("under_layer_2") : null,
            1.03f, 0.96f, 211L, -4.5f, 0.02f, 0.45f, 1.35f, 1.1f);
        // The int constant widens to float here, so JSON may give a fractional scale.
        segmentCountScale = readFloat(config, "segment_count_scale", BASE_SEGMENTS_PER_UNIT);
        segmentCountMin = readInt(config, "segment_count_min", MIN_SEGMENTS_PER_EDGE);
    }

    /**
     * For a 40×20 level, minDimension is 20, so baseMargin = 0.48 and roughness = 0.16, both
     * inside their clamps.
     */
    public PaperStackModel create(Rectangle levelBounds, int levelSeed) {
        float width = levelBounds.width;
        float height = levelBounds.height;
        float minDimension = Math.min(width, height);

        float baseMargin = clampScaled(minDimension, baseMarginRatio, baseMarginMin, baseMarginMax);
        float roughness = clampScaled(minDimension, roughnessRatio, roughnessMin, roughnessMax);

        // One seed drives the whole stack: the top uses seedBase itself and each under sheet adds
        // its seedOffset (101 and 211 by default).
        long seedBase = mixSeed(levelBounds, levelSeed);
        float[] topOutline = buildOutline(width, height, baseMargin, roughness, seedBase, topTuning);
        PaperStackModel.Layer topLayer = createCenteredLayer(topOutline);

        // For the 40×20 example, the inset is 20 × 0.022 = 0.44, inside [0.24, 0.75].
        float contentInset = clampScaled(minDimension, contentInsetRatio, contentInsetMin, contentInsetMax);
        // The content outline is derived from the top outline rather than generated separately, so
        // it follows the same tears.
        float[] contentOutline = insetOutline(topOutline, width, height, contentInset);
        PaperStackModel.Layer contentLayer = createCenteredLayer(contentOutline);

        List<PaperStackModel.Layer> underLayers = new ArrayList<PaperStackModel.Layer>();
        underLayers.add(createUnderLayer(width, height, baseMargin, roughness, seedBase, underLayer1));
        underLayers.add(createUnderLayer(width, height, baseMargin, roughness, seedBase, underLayer2));

        return new PaperStackModel(levelBounds, topLayer, contentLayer, underLayers);
    }

    /**
     * Outline points are in local coordinates from (0,0) to (width,height), not level coordinates,
     * and form one flat x,y array. The path runs bottom, right, top, left, with normals pointing
     * away from the rectangle. For 40×20 at scale 2 the edges get 80 and 40 segments: 81+40+80+40
     * = 241 points, 482 floats.
     */
    private float[] buildOutline(float width, float height, float baseMargin, float roughness, long seed, EdgeTuning tuning) {
        Random random = new Random(seed);
        // All four profiles come from one Random in a fixed order, so changing how many values one
        // profile draws changes every later profile.
        EdgeProfile[] profiles = createEdgeProfiles(random, baseMargin, roughness, tuning);
        FloatArray points = new FloatArray();
        // Only the first edge keeps its t=0 sample; each later edge skips its start, so a shared
        // corner takes the preceding edge's offset.
        appendEdge(points, 0f, 0f, width, 0f, 0f, -1f, segmentCount(width), profiles[0], true);
        appendEdge(points, width, 0f, width, height, 1f, 0f, segmentCount(height), profiles[1], false);
        appendEdge(points, width, height, 0f, height, 0f, 1f, segmentCount(width), profiles[2], false);
        appendEdge(points, 0f, height, 0f, 0f, -1f, 0f, segmentCount(height), profiles[3], false);
        return points.toArray();
    }

    private PaperStackModel.Layer createCenteredLayer(float[] outline) {
        return new PaperStackModel.Layer(outline, CENTER_OFFSET, CENTER_OFFSET, 0f);
    }

    /**
     * Under sheets reuse the top's base margin and roughness scaled per layer, and swap in
     * underTuning.
     */
    private PaperStackModel.Layer createUnderLayer(float width, float height, float baseMargin, float roughness, long seedBase, UnderLayerConfig config) {
        float[] outline = buildOutline(
            width,
            height,
            baseMargin * config.baseMarginScale,
            roughness * config.roughnessScale,
            seedBase + config.seedOffset,
            underTuning
        );
        // For width 40, layer 1 shifts 40 × -0.02 = -0.8 in x. For height 20, the vertical shift
        // is 20 × -0.02 = -0.4 (inside [-1.0, -0.35]), giving -0.4 for layer 1 and -0.44 for layer
        // 2 after verticalShiftScale.
        return new PaperStackModel.Layer(
            outline,
            clampScaled(width, config.horizontalShiftRatio, config.horizontalShiftMin, config.horizontalShiftMax),
            clampScaled(height, config.verticalShiftRatio, config.verticalShiftMin, config.verticalShiftMax) * config.verticalShiftScale,
            config.rotationDegrees
        );
    }

    /**
     * Array order is bottom, right, top, left, matching the profile indices buildOutline uses.
     */
    private EdgeProfile[] createEdgeProfiles(Random random, float baseMargin, float roughness, EdgeTuning tuning) {
        return new EdgeProfile[] {
            createEdgeProfile(random, baseMargin, roughness, tuning),
            createEdgeProfile(random, baseMargin, roughness, tuning),
            createEdgeProfile(random, baseMargin, roughness, tuning),
            createEdgeProfile(random, baseMargin, roughness, tuning)
        };
    }

    /**
     * Each point moves toward (width/2, height/2) along the line to the center, not perpendicular
     * to its edge. A point at distance 10 with inset 0.44 gets shrink 0.956 and lands 9.56 away.
     * Points within the inset of the center collapse onto it.
     */
    private float[] insetOutline(float[] outline, float width, float height, float inset) {
        float centerX = width / 2f;
        float centerY = height / 2f;
        float[] insetOutline = new float[outline.length];
        for (int i = 0; i < outline.length; i += 2) {
            float dx = outline[i] - centerX;
            float dy = outline[i + 1] - centerY;
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            // The 0.0001 floor keeps a point lying exactly on the center from dividing by zero; it
            // then stays put.
            float shrink = Math.max(0f, distance - inset) / Math.max(distance, 0.0001f);
            insetOutline[i] = centerX + dx * shrink;
            insetOutline[i + 1] = centerY + dy * shrink;
        }
        return insetOutline;
    }

    /**
     * Samples points along one edge of the level boundary, pushing each point
     * along the edge normal by the profile's offset.
     */
    private void appendEdge(FloatArray points,
                            float startX,
                            float startY,
                            float endX,
                            float endY,
                            float normalX,
                            float normalY,
                            int segments,
                            EdgeProfile profile,
                            boolean includeFirstPoint) {
        // The shared start point was already emitted as the previous edge's end, so it is skipped.
        int startIndex = includeFirstPoint ? 0 : 1;
        for (int i = startIndex; i <= segments; i++) {
            // t runs from 0 to 1 inclusive, giving segments+1 samples when the first point is
            // kept.
            float t = i / (float) segments;
            float baseX = MathUtils.lerp(startX, endX, t);
            float baseY = MathUtils.lerp(startY, endY, t);
            // A positive offset moves the point outward along the normal; a negative one moves it
            // inside the rectangle.
            float offset = profile.sample(t);
            points.add(baseX + normalX * offset);
            points.add(baseY + normalY * offset);
        }
    }

    private EdgeProfile createEdgeProfile(Random random, float baseMargin, float roughness, EdgeTuning tuning) {
        // The tear count is uniform in [minTears, maxTears]; nextInt throws unless maxTears ≥
        // minTears.
        int tearCount = tuning.minTears + random.nextInt(tuning.maxTears - tuning.minTears + 1);
        float[] tearCenters = new float[tearCount];
        float[] tearWidths = new float[tearCount];
        float[] tearDepths = new float[tearCount];

        for (int i = 0; i < tearCount; i++) {
            // Tear centers fall in [0.08, 0.92), away from the corners.
            tearCenters[i] = 0.08f + random.nextFloat() * 0.84f;
            // Width is a half-width in t units, [0.018, 0.048) times the scale; a tear only
            // affects samples closer to its center than this.
            tearWidths[i] = (0.018f + random.nextFloat() * 0.03f) * tuning.tearWidthScale;
            // About 92% of tears are negative, cutting notches inward; the rest bulge outward.
            float sign = random.nextFloat() < 0.92f ? -1f : 1f;
            // With baseMargin 0.48 and roughness 0.16, the magnitude is 0.0576 plus up to 0.112,
            // times tearDepthScale.
            tearDepths[i] = sign * (baseMargin * 0.12f + random.nextFloat() * roughness * 0.7f) * tuning.tearDepthScale;
        }

        // Frequencies are cycles per edge: A in [2.4, 4.4), B in [5, 7.4), C in [8, 11.4), each
        // with a random phase in [0, 2π).
        return new EdgeProfile(
            baseMargin,
            roughness,
            2.4f + random.nextFloat() * 2.0f,
            5.0f + random.nextFloat() * 2.4f,
            8.0f + random.nextFloat() * 3.4f,
            random.nextFloat() * MathUtils.PI2,
            random.nextFloat() * MathUtils.PI2,
            random.nextFloat() * MathUtils.PI2,
            tearCenters,
            tearWidths,
            tearDepths,
            tuning.waveScale
        );
    }

    /**
     * A 20-unit edge at scale 2 gets max(14, 40) = 40 segments; a 5-unit edge gets max(14, 10) =
     * 14.
     */
    private int segmentCount(float edgeLength) {
        return Math.max(segmentCountMin, Math.round(edgeLength * segmentCountScale));
    }

    private float clampScaled(float base, float ratio, float min, float max) {
        return MathUtils.clamp(base * ratio, min, max);
    }

    /**
     * The level seed is multiplied and offset in long arithmetic, then the float bit patterns of
     * the bounds are XORed in at different shifts. This way both the seed and the rectangle's size
     * and position change the result.
     */
    private long mixSeed(Rectangle levelBounds, int levelSeed) {
        long seed = levelSeed * 1103515245L + 12345L;
        seed ^= ((long) Float.floatToIntBits(levelBounds.width)) << 32;
        seed ^= Float.floatToIntBits(levelBounds.height);
        seed ^= ((long) Float.floatToIntBits(levelBounds.x)) << 16;
        seed ^= Float.floatToIntBits(levelBounds.y);
        return seed;
    }

    /**
     * Both a null config and a missing key yield the fallback.
     */
    private float readFloat(JsonValue config, String key, float fallback) {
        return config != null ? config.getFloat(key, fallback) : fallback;
    }

    private int readInt(JsonValue config, String key, int fallback) {
        return config != null ? config.getInt(key, fallback) : fallback;
    }

    /**
     * Top and under tuning use the same key names, each read from its own child object.
     */
    private EdgeTuning readEdgeTuning(JsonValue config,
                                      float tearDepthScale,
                                      float tearWidthScale,
                                      float waveScale,
                                      int minTears,
                                      int maxTears) {
        return new EdgeTuning(
            readFloat(config, "tear_depth_scale", tearDepthScale),
            readFloat(config, "tear_width_scale", tearWidthScale),
            readFloat(config, "wave_scale", waveScale),
            readInt(config, "min_tears", minTears),
            readInt(config, "max_tears", maxTears)
        );
    }

    /**
     * The vertical shift ratio, min and max defaults are fixed here rather than passed in, so both
     * under sheets share them unless the JSON overrides them.
     */
    private UnderLayerConfig readUnderLayerConfig(JsonValue config,
                                                  float baseMarginScale,
                                                  float roughnessScale,
                                                  long seedOffset,
                                                  float rotationDegrees,
                                                  float horizontalShiftRatio,
                                                  float horizontalShiftMin,
                                                  float horizontalShiftMax,
                                                  float verticalShiftScale) {
        return new UnderLayerConfig(
            readFloat(config, "base_margin_scale", baseMarginScale),
            readFloat(config, "roughness_scale", roughnessScale),
            config != null ? config.getLong("seed_offset", seedOffset) : seedOffset,
            readFloat(config, "rotation_degrees", rotationDegrees),
            readFloat(config, "horizontal_shift_ratio", horizontalShiftRatio),
            readFloat(config, "horizontal_shift_min", horizontalShiftMin),
            readFloat(config, "horizontal_shift_max", horizontalShiftMax),
            readFloat(config, "vertical_shift_ratio", -0.02f),
            readFloat(config, "vertical_shift_min", -1.0f),
            readFloat(config, "vertical_shift_max", -0.35f),
            readFloat(config, "vertical_shift_scale", verticalShiftScale)
        );
    }

    /**
     * Per-sheet tear and wave scaling, plus the inclusive tear-count range, read once in the
     * constructor.
     */
    private static final class EdgeTuning {
        final float tearDepthScale;
        final float tearWidthScale;
        final float waveScale;
        final int minTears;
        final int maxTears;

        EdgeTuning(float tearDepthScale, float tearWidthScale, float waveScale, int minTears, int maxTears) {
            this.tearDepthScale = tearDepthScale;
            this.tearWidthScale = tearWidthScale;
            this.waveScale = waveScale;
            this.minTears = minTears;
            this.maxTears = maxTears;
        }
    }

    /**
     * Placement of one under sheet: scales on margin and roughness, seed offset, rotation in
     * degrees, and the ratio-and-clamp inputs for its x and y shift.
     */
    private static final class UnderLayerConfig {
        final float baseMarginScale;
        final float roughnessScale;
        final long seedOffset;
        final float rotationDegrees;
        final float horizontalShiftRatio;
        final float horizontalShiftMin;
        final float horizontalShiftMax;
        final float verticalShiftRatio;
        final float verticalShiftMin;
        final float verticalShiftMax;
        final float verticalShiftScale;

        UnderLayerConfig(float baseMarginScale,
                         float roughnessScale,
                         long seedOffset,
                         float rotationDegrees,
                         float horizontalShiftRatio,
                         float horizontalShiftMin,
                         float horizontalShiftMax,
                         float verticalShiftRatio,
                         float verticalShiftMin,
                         float verticalShiftMax,
                         float verticalShiftScale) {
            this.baseMarginScale = baseMarginScale;
            this.roughnessScale = roughnessScale;
            this.seedOffset = seedOffset;
            this.rotationDegrees = rotationDegrees;
            this.horizontalShiftRatio = horizontalShiftRatio;
            this.horizontalShiftMin = horizontalShiftMin;
            this.horizontalShiftMax = horizontalShiftMax;
            this.verticalShiftRatio = verticalShiftRatio;
            this.verticalShiftMin = verticalShiftMin;
            this.verticalShiftMax = verticalShiftMax;
            this.verticalShiftScale = verticalShiftScale;
        }
    }

    /**
     * Three layered sine waves plus a handful of localized tears produce an
     * irregular edge offset.
     */
    private static final class EdgeProfile {
        /**
         * Resting offset of the edge; sample's clamp bounds are also fractions of it.
         */
        private final float baseMargin;
        private final float roughness;
        private final float freqA;
        private final float freqB;
        private final float freqC;
        private final float phaseA;
        private final float phaseB;
        private final float phaseC;
        /**
         * Parallel arrays indexed by tear, all of length tearCount.
         */
        private final float[] tearCenters;
        private final float[] tearWidths;
        private final float[] tearDepths;

        private final float waveScale;

        EdgeProfile(float baseMargin,
                    float roughness,
                    float freqA,
                    float freqB,
                    float freqC,
                    float phaseA,
                    float phaseB,
                    float phaseC,
                    float[] tearCenters,
                    float[] tearWidths,
                    float[] tearDepths,
                    float waveScale) {
            this.baseMargin = baseMargin;
            this.roughness = roughness;
            this.freqA = freqA;
            this.freqB = freqB;
            this.freqC = freqC;
            this.phaseA = phaseA;
            this.phaseB = phaseB;
            this.phaseC = phaseC;
            this.tearCenters = tearCenters;
            this.tearWidths = tearWidths;
            this.tearDepths = tearDepths;
            this.waveScale = waveScale;
        }

        /**
         * Wave weights 1, 0.55 and 0.25 keep |wave| at most 1.8. The result is clamped to [-0.35,
         * 1.85] × baseMargin, which for 0.48 is [-0.168, 0.888].
         */
        private float sample(float t) {
            float wave = MathUtils.sin(freqA * MathUtils.PI2 * t + phaseA)
                + 0.55f * MathUtils.sin(freqB * MathUtils.PI2 * t + phaseB)
                + 0.25f * MathUtils.sin(freqC * MathUtils.PI2 * t + phaseC);
            float offset = getOffset(t, wave);
            return MathUtils.clamp(offset, -baseMargin * 0.35f, baseMargin * 1.85f);
        }

        private float getOffset(float t, float wave) {
            // In the top-layer example, the wave term adds at most 1.8 × 0.16 × 0.5 × 0.85 ≈ 0.122
            // either side of baseMargin.
            float offset = baseMargin + wave * roughness * 0.5f * waveScale;
            for (int i = 0; i < tearCenters.length; i++) {
                // Distance is normalized by the tear's half-width, so 0 is the tear center and 1
                // is its edge.
                float distance = Math.abs(t - tearCenters[i]) / tearWidths[i];
                if (!(distance >= 1f)) {
                    float falloff = 1f - distance;
                    // Smoothstep falloff runs from 1 at the center to 0 at the edge: distance 0.5
                    // gives 0.5, and distance 0.25 gives 0.84375.
                    float smoothed = falloff * falloff * (3f - 2f * falloff);
                    offset += tearDepths[i] * smoothed;
                }
            }
            return offset;
        }
    }
}

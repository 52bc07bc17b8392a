package cs3152.Team12.recolorgame.graphics;

/**
 * CPU daltonization for colour-blind modes. Uses the same linear-RGB simulation and correction
 * matrices as the compositor shader and multiplies the correction by the profile strength before
 * converting back to sRGB.
 */
public final class ColorblindDaltonizer {

    /**
     * Matrices and correction strength for one accessibility mode.
     * <p>
     * Rows are stored as 9 floats: three RGB components for row 0, row 1, then row 2.
     */
    public static final class Profile {
        /** Simulation matrix (image RGB → simulated RGB under the condition). */
        public final float[] simRows;
        /** Correction matrix applied to the RGB error term. */
        public final float[] corrRows;
        /** Daltonize strength. */
        public final float strength;

        /**
         * Arrays are kept as passed, not copied. The constructor is private, so only the constants
         * below exist.
         */
        private Profile(float[] simRows, float[] corrRows, float strength) {
            this.simRows = simRows;
            this.corrRows = corrRows;
            this.strength = strength;
        }
    }

    /**
     * Every simulation row sums to 1 in all three profiles. For example, gray (0.5,0.5,0.5)
     * simulates to itself, the error is zero, and neutral colours pass through unchanged.
     */
    private static final Profile PROTANOPIA = new Profile(
            new float[]{0.567f, 0.433f, 0f, 0.558f, 0.442f, 0f, 0f, 0.242f, 0.758f},
            new float[]{0f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f},
            0.85f);

    private static final Profile DEUTERANOPIA = new Profile(
            new float[]{0.625f, 0.375f, 0f, 0.7f, 0.3f, 0f, 0f, 0.3f, 0.7f},
            new float[]{0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f},
            0.7f);

    private static final Profile TRITANOPIA = new Profile(
            new float[]{0.95f, 0.05f, 0f, 0f, 0.433f, 0.567f, 0f, 0.475f, 0.525f},
            new float[]{0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f, 0f},
            0.9f);

    private ColorblindDaltonizer() {
    }

    /**
     * Returns the parameter block for a non-zero mode code.
     *
     * @param mode {@link ColorblindSettings#MODE_PROTANOPIA}, {@code MODE_DEUTERANOPIA},
     *             or {@code MODE_TRITANOPIA}; other values yield {@code null}
     * @return matching profile, or {@code null} if mode is unsupported
     */
    public static Profile profileForMode(int mode) {
        switch (mode) {
            case ColorblindSettings.MODE_PROTANOPIA:
                return PROTANOPIA;
            case ColorblindSettings.MODE_DEUTERANOPIA:
                return DEUTERANOPIA;
            case ColorblindSettings.MODE_TRITANOPIA:
                return TRITANOPIA;
            default:
                return null;
        }
    }

    /**
     * Applies daltonization to one packed LibGDX pixel (RGBA8888, same packing as
     * {@code Pixmap.getPixel}). Preserves alpha unchanged.
     *
     * @param pixel  packed {@code 0xRRGGBBAA}
     * @param mode   colour-blind mode code; if unsupported, the pixel is returned unchanged
     * @return filtered pixel with the same alpha byte
     */
    public static int daltonizePixelSrgb(int pixel, int mode) {
        Profile p = profileForMode(mode);
        if (p == null) {
            return pixel;
        }
        // Alpha is the low byte in RGBA8888. Fully transparent pixels are returned with their RGB
        // untouched.
        int a = pixel & 0xFF;
        if (a == 0) {
            return pixel;
        }
        // >>> avoids sign extension when red is 128 or more.
        float sr = ((pixel >>> 24) & 0xFF) / 255f;
        float sg = ((pixel >>> 16) & 0xFF) / 255f;
        float sb = ((pixel >>> 8) & 0xFF) / 255f;

        float r = toLinear(sr);
        float g = toLinear(sg);
        float b = toLinear(sb);

        float simR = dot3(p.simRows, 0, r, g, b);
        float simG = dot3(p.simRows, 3, r, g, b);
        float simB = dot3(p.simRows, 6, r, g, b);

        float errR = r - simR;
        float errG = g - simG;
        float errB = b - simB;

        float corrR = dot3(p.corrRows, 0, errR, errG, errB);
        float corrG = dot3(p.corrRows, 3, errR, errG, errB);
        float corrB = dot3(p.corrRows, 6, errR, errG, errB);

        // Same formula as the shader: original + strength × correction, clamped to 0..1.
        float oR = clamp01(r + p.strength * corrR);
        float oG = clamp01(g + p.strength * corrG);
        float oB = clamp01(b + p.strength * corrB);

        // Inputs are clamped to 0..1, so results are 0..255. For example, 1.0 gives 255.
        int fr = Math.round(toSrgb(oR) * 255f);
        int fg = Math.round(toSrgb(oG) * 255f);
        int fb = Math.round(toSrgb(oB) * 255f);
        return (fr << 24) | (fg << 16) | (fb << 8) | a;
    }

    private static float dot3(float[] rows, int start, float x, float y, float z) {
        return rows[start] * x + rows[start + 1] * y + rows[start + 2] * z;
    }

    /** sRGB → “linear” working space (gamma 2.2). */
    private static float toLinear(float c) {
        return (float) Math.pow(clamp01(c), 2.2f);
    }

    /** Inverse of {@link #toLinear(float)} for export to an sRGB image. */
    private static float toSrgb(float c) {
        return (float) Math.pow(clamp01(c), 1.0f / 2.2f);
    }

    private static float clamp01(float x) {
        return Math.max(0f, Math.min(1f, x));
    }
}

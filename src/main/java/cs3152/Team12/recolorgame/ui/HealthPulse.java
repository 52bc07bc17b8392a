/*
 * Computes the low-health glow colors into a caller-owned Style. If total health is above the
 * critical fraction of max health, the style is cleared and marked inactive. Otherwise its alpha
 * swings sinusoidally between the configured minimum and maximum, with a darker backing color tied
 * to the same alpha.
 */
package cs3152.Team12.recolorgame.ui;

import com.badlogic.gdx.graphics.Color;

final class HealthPulse {
    static final class Style {
        final Color color = new Color();
        final Color backingColor = new Color();
        boolean active;

        void clear() {
            active = false;
            color.set(Color.CLEAR);
            backingColor.set(Color.CLEAR);
        }
    }

    private final float totalCriticalRatio;
    private final float pulseSpeed;
    private final float criticalAlphaMin;
    private final float criticalAlphaMax;

    HealthPulse(float totalCriticalRatio, float pulseSpeed, float criticalAlphaMin,
            float criticalAlphaMax) {
        this.totalCriticalRatio = totalCriticalRatio;
        this.pulseSpeed = pulseSpeed;
        this.criticalAlphaMin = criticalAlphaMin;
        this.criticalAlphaMax = criticalAlphaMax;
    }

    void applyStyle(Style target, int totalHealth, int maxHealth, float uiTimeSeconds) {
        // Math.max guards against a zero max, and clamping keeps overheal or negative health in
        // 0..1.
        float totalRatio = clamp01(totalHealth / (float) Math.max(1, maxHealth));
        // A ratio exactly at the threshold still pulses. For example, 25 of 100 health with a
        // ratio of 0.25 is active.
        if (totalRatio > totalCriticalRatio) {
            target.clear();
            return;
        }

        // Maps the sine into 0..1. The period is 2π divided by the speed, so a speed of 6 gives
        // about 1.05 seconds.
        float pulse = 0.5f + 0.5f * (float) Math.sin(uiTimeSeconds * pulseSpeed);
        float alpha = lerp(criticalAlphaMin, criticalAlphaMax, pulse);
        target.active = true;
        target.color.set(1f, 0.02f, 0.16f, alpha);
        // The backing is a near-black red at 65% of the pulse alpha.
        target.backingColor.set(0.08f, 0f, 0.02f, alpha * 0.65f);
    }

    private float lerp(float start, float end, float amount) {
        return start + (end - start) * amount;
    }

    private float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}

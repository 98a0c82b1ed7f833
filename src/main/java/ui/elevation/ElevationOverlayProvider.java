package ui.elevation;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

/**
 * Calculates elevation overlays for surface colors.
 */
public class ElevationOverlayProvider {

  private final boolean elevationOverlayEnabled;
  private final int elevationOverlayColor;
  private final int surfaceColor;
  private final float displayDensity;

  public ElevationOverlayProvider(Context context) {
    this.elevationOverlayEnabled =
        MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
    this.elevationOverlayColor = MaterialColors.getColor(
        context, R.attr.elevationOverlayColor, Color.TRANSPARENT);
    this.surfaceColor = MaterialColors.getColor(context, R.attr.colorSurface, Color.TRANSPARENT);
    this.displayDensity = context.getResources().getDisplayMetrics().density;
  }

  /**
   * Returns whether overlays are applied on surfaces to show elevation.
   */
  public boolean isElevationOverlayEnabled() {
    return elevationOverlayEnabled;
  }

  /**
   * Blends the overlay into the given color when overlays are enabled and the color is the
   * surface color; otherwise returns the color unchanged.
   *
   * <p>See {@link #calculateOverlayAlpha(float)} to calculate the opacity of the overlay.
   */
  public int applyOverlayIfNeeded(int surfaceColor, float elevation) {
    return elevationOverlayEnabled && isSurfaceColor(surfaceColor)
        ? blendOverlay(surfaceColor, elevation)
        : surfaceColor;
  }

  /** Overlays the {@code backgroundColor} with {@code elevationOverlayColor} at the given elevation, keeping its alpha. */
  public int blendOverlay(int backgroundColor, float elevation) {
    float alpha = calculateOverlayAlpha(elevation);
    // The overlay is layered onto an opaque copy so the background's own alpha does not weaken the
    // mix; the original alpha is put back afterwards.
    int backgroundAlphaRemoved = ColorUtils.setAlphaComponent(backgroundColor, 255);
    int overlayed =
        MaterialColors.layer(backgroundAlphaRemoved, elevationOverlayColor, alpha);
    return ColorUtils.setAlphaComponent(overlayed, Color.alpha(backgroundColor));
  }

  /**
   * Calculates the opacity of the overlay for an elevation given in pixels.
   *
   * <p>Returns 0 when the display density or the elevation is not positive; the result is at
   * most 1.
   */
  public float calculateOverlayAlpha(float elevation) {
    // A non-positive density would divide by zero or flip the sign, and a non-positive elevation
    // means no overlay at all.
    if (displayDensity <= 0 || elevation <= 0) {
      return 0f;
    }
    // Example: 8 px at density 2 is 4 dp; ln(1 + 4) ≈ 1.609, times 4.5 plus 2 is about 9.24, so
    // the alpha is about 0.092.
    float elevationDp = elevation / displayDensity;
    float alphaRatio =
        ((float) Math.log1p(elevationDp) * 4.5f + 2f) / 100f;
    return Math.min(alphaRatio, 1f);
  }

  /** Returns the surface color with the overlay for the given elevation applied if needed. */
  public int getSurfaceWithOverlay(float elevation) {
    return applyOverlayIfNeeded(surfaceColor, elevation);
  }

  /**
   * Returns whether the given color, ignoring its alpha, matches the surface color.
   *
   * <p>This is used for elevation overlays which only apply to surface colors.
   */
  private boolean isSurfaceColor(int backgroundColor) {
    // The argument is forced opaque, so a resolved surface color with alpha below 255 never
    // matches and never gets an overlay.
    return ColorUtils.setAlphaComponent(backgroundColor, 255) == surfaceColor;
  }
}

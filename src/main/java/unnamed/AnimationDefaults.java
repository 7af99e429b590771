/*
 * Holds shared animation defaults: a cubic easing curve with control points (0.4, 0.0) and (0.2,
 * 1.0), and a default spec built once at class load.
 */
package unnamed;

public abstract class AnimationDefaults {
    public static final CubicEasing standardEasing;
    public static final Assertions defaultSpec;

    static {
        standardEasing = new CubicEasing(0.4f, 0.0f, 0.2f, 1.0f);
        new CubicEasing(0.0f, 0.0f, 0.2f, 1.0f);
        new CubicEasing(0.4f, 0.0f, 1.0f, 1.0f);
        defaultSpec = new Assertions(19);
    }
}

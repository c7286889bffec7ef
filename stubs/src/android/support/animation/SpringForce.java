// Stand-in for the support dynamic-animation SpringForce: the spring's rest position, stiffness and damping.
package android.support.animation;

public final class SpringForce {
    public static final float DAMPING_RATIO_LOW_BOUNCY = 0.2f;
    final float finalPosition;
    float stiffness = 1500f;
    float dampingRatio = 0.5f;

    public SpringForce(float finalPosition) {
        this.finalPosition = finalPosition;
    }

    public SpringForce setStiffness(float stiffness) {
        this.stiffness = stiffness;
        return this;
    }

    public SpringForce setDampingRatio(float dampingRatio) {
        this.dampingRatio = dampingRatio;
        return this;
    }
}

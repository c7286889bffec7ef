// Stand-in for the support dynamic-animation SpringAnimation: runs a damped spring (mass 1) from the start velocity until it rests at its final position.
package android.support.animation;

public final class SpringAnimation extends DynamicAnimation<SpringAnimation> {
    private SpringForce spring;

    public <K> SpringAnimation(K object, FloatPropertyCompat<K> property, float finalPosition) {
        super(object, property);
        spring = new SpringForce(finalPosition);
    }

    public SpringAnimation setSpring(SpringForce force) {
        spring = force;
        return this;
    }

    @Override
    boolean step(float seconds) {
        float damping = 2 * spring.dampingRatio * (float) Math.sqrt(spring.stiffness);
        for (int i = 0; i < 8; i++) {
            velocity += (-spring.stiffness * (value - spring.finalPosition) - damping * velocity) * seconds / 8;
            value += velocity * seconds / 8;
        }
        if (Math.abs(value - spring.finalPosition) >= 0.75f || Math.abs(velocity) >= 46.875f) return false;
        value = spring.finalPosition;
        velocity = 0;
        return true;
    }
}

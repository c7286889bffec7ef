// Stand-in for the support dynamic-animation DynamicAnimation: steps an animation on the main looper, one frame every 16 ms, until it settles.
package android.support.animation;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

public abstract class DynamicAnimation<T extends DynamicAnimation<T>> {
    public abstract static class ViewProperty extends FloatPropertyCompat<View> {
        private ViewProperty(String name) {
            super(name);
        }
    }

    public static final ViewProperty TRANSLATION_X = new ViewProperty("translationX") {
        @Override
        public float getValue(View view) {
            return view.getTranslationX();
        }

        @Override
        public void setValue(View view, float value) {
            view.setTranslationX(value);
        }
    };

    /**
     * Fixed 16 ms frames posted on a main-looper Handler, unlike the support library, which steps
     * on Choreographer frame callbacks using the measured frame time.
     */
    private static final long FRAME_MILLIS = 16;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object target;
    private final FloatPropertyCompat<Object> property;
    private float minValue = -Float.MAX_VALUE;
    private boolean running;
    float value;
    float velocity;

    @SuppressWarnings("unchecked")
    <K> DynamicAnimation(K object, FloatPropertyCompat<K> property) {
        target = object;
        this.property = (FloatPropertyCompat<Object>) (FloatPropertyCompat<?>) property;
    }

    @SuppressWarnings("unchecked")
    public T setStartVelocity(float startVelocity) {
        velocity = startVelocity;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setMinValue(float minValue) {
        this.minValue = minValue;
        return (T) this;
    }

    /**
     * Has no main-thread check, unlike the support library, which throws AndroidRuntimeException
     * when start() is called off the main thread.
     */
    public void start() {
        if (running) return;
        running = true;
        value = property.getValue(target);
        handler.postDelayed(this::frame, FRAME_MILLIS);
    }

    private void frame() {
        boolean settled = step(FRAME_MILLIS / 1000f);
        value = Math.max(minValue, value);
        property.setValue(target, value);
        if (settled) running = false;
        else handler.postDelayed(this::frame, FRAME_MILLIS);
    }

    /** Advances value and velocity by the given time; true once the animation has settled. */
    abstract boolean step(float seconds);
}

// Stand-in for the support dynamic-animation FloatPropertyCompat: a float property an animation drives.
package android.support.animation;

public abstract class FloatPropertyCompat<T> {
    public FloatPropertyCompat(String name) {
    }

    public abstract float getValue(T object);

    public abstract void setValue(T object, float value);
}

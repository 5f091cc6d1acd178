// Stand-in for the kankan android-wheel library (not served): the listener the app's pickers implement.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}

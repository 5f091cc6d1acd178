// Stand-in for the kankan android-wheel library (not served): the numbers min..max, formatted.
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter extends AbstractWheelTextAdapter {
    private final int minValue;
    private final int maxValue;
    private final String format;

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        super(context, 0, 0);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    @Override
    protected CharSequence getItemText(int index) {
        // No range check here, unlike the library, which gives null outside 0..getItemsCount()-1.
        int value = minValue + index;
        return format != null ? String.format(format, value) : Integer.toString(value);
    }
}

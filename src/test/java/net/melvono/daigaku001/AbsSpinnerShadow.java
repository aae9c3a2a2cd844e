package net.melvono.daigaku001;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part: Robolectric's own AbsSpinner shadow calls the selection listener at once with
 * no view. As on a device, the selection is left to the layout pass, which reports the laid-out
 * item (robolectric.properties registers this shadow).
 */
@Implements(AbsSpinner.class)
public class AbsSpinnerShadow extends ShadowAdapterView {
    @RealObject
    private AbsSpinner realSpinner;

    @Implementation
    protected void setSelection(int position) {
        reflector(SpinnerReflector.class, realSpinner).setSelection(position);
    }

    @ForType(AbsSpinner.class)
    interface SpinnerReflector {
        @Direct
        void setSelection(int position);
    }
}

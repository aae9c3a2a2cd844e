package net.melvono.daigaku001;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part: Robolectric's own ViewAnimator shadow keeps a displayed child of its own, so
 * ViewSwitcher.getNextView() would not follow showNext(). This one lets Android's ViewAnimator
 * run as it is (robolectric.properties registers this shadow).
 */
@Implements(ViewAnimator.class)
public class ViewAnimatorShadow extends ShadowViewGroup {
}

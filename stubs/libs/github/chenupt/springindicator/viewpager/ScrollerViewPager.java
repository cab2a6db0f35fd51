// Stand-in for SpringIndicator (github.chenupt.springindicator, not served): the support
// ViewPager it pairs with. fixScrollSpeed only tunes the scroll animation's speed, a look, so
// here it leaves the pager as it is.
package github.chenupt.springindicator.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class ScrollerViewPager extends ViewPager {

    public ScrollerViewPager(Context context) {
        super(context);
    }

    public ScrollerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void fixScrollSpeed() {
    }
}

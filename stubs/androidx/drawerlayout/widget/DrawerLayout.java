// Stand-in for androidx.drawerlayout.widget.DrawerLayout (androidx is not served): the served
// support DrawerLayout (com.android.support:drawerlayout 28.0.0) does the work; layouts name this
// class.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.util.AttributeSet;

public class DrawerLayout extends android.support.v4.widget.DrawerLayout {

	public DrawerLayout(Context context) {
		super(context);
	}

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}

// Stand-in for androidx.fragment.app.Fragment (androidx is not served): the served support
// Fragment (support-fragment 28.0.0) does the work, hosted by a support FragmentActivity.
package androidx.fragment.app;

public class Fragment extends android.support.v4.app.Fragment {
}

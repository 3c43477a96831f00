/*
 * Stand-in for the device's text toast: Robolectric's Toast.makeText gives no view, where a phone
 * running an app that targets SDK 28 gives the framework's text view, which Login's ErrorToast and
 * SuccessToast colour. This shadow gives that same framework view. It is listed in
 * src/test/resources/robolectric.properties.
 */
package toast;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        toast.setView(ToastPresenter.getTextToastView(context, text));
        return toast;
    }
}

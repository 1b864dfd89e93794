/*
 * Stand-in for the Android device: starts the land-records stand-in, then starts the app's
 * launcher activity in Robolectric (the Android host here) and prints what its screen shows.
 */
package host;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrivik.nigisapps.MainActivity;

import landrecords.LandRecordsServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

public final class AndroidHost {

    public static void main(String[] args) throws Exception {
        LandRecordsServer.start();
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The device's screen: the launcher activity, started and shown. */
    @RunWith(RobolectricTestRunner.class)
    public static class Launcher {
        @Test
        public void start() {
            Activity activity = Robolectric.setupActivity(MainActivity.class);
            print(activity.getWindow().getDecorView());
        }

        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}

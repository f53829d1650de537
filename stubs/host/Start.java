/*
 * The host's start, standing in for a device launching the app: it starts the central server's
 * stand-in on a free localhost port, takes MainActivity under Robolectric through create, start and
 * resume, and prints the origin and CA text that the server settings ask for and the texts of the
 * first screen. Run it with the README's start command.
 */
package host;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Paths;

import org.galranix.mobile.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.CentralServer;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        Host.install();
        try (CentralServer server = new CentralServer(Paths.get("stubs/server/world.json"))) {
            System.out.println("服务器地址 (origin): " + server.origin());
            System.out.println("CA 公钥证书:\n" + server.caPem());
            // Unlike a device launch, only create, start and resume are driven, so onPostCreate
            // and onPostResume never run and the window is never made visible.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
            System.out.println("First screen:");
            print(activity.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) System.out.println("  " + text.getText());
            else if (text.getHint() != null) System.out.println("  [" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}

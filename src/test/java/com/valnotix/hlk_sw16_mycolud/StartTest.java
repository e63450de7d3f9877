/*
 * Checks the app's start under Robolectric. A receiver for the "SOCKET_ON_CONNECTED" broadcast is
 * registered first, then the app is started through Harness. The launcher activity is looked up
 * from the package manager rather than named, built through its lifecycle, and its visible text
 * views are printed. The test asserts the screen is Login with both edit fields and the login
 * button label, then waits for the broadcast before asking the returned service whether it reports
 * a connection.
 */
package com.valnotix.hlk_sw16_mycolud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.draterio.service.GlinkTcpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, as the README's run command shows it: the launcher activity of the manifest,
 * its screen printed, and the cloud channel opened by the bound GlinkTcpService.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsLoginAndOpensTheCloudChannel() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous receiver set a flag the test reads later; a plain
        // local boolean could not be assigned from the inner class.
        final boolean[] opened = {false};
        // Registered before the app starts, so a broadcast sent during start-up is still caught.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                opened[0] = true;
            }
        }, new IntentFilter("SOCKET_ON_CONNECTED"));
        GlinkTcpService service = Harness.startApp();

        // Resolving ACTION_MAIN with CATEGORY_LAUNCHER inside this package finds whichever
        // activity the manifest marks as launcher, so the test follows the manifest instead of
        // naming Login.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        // setup() runs create, start and resume, so the layout is inflated before it is printed or
        // queried.
        Activity screen = Robolectric.buildActivity(type, main).setup().get();
        System.out.println("== " + type.getSimpleName() + " ==");
        print(screen.getWindow().getDecorView(), "");

        assertTrue(screen instanceof Login);
        assertTrue(screen.findViewById(R.id.login_edit_account) instanceof EditText);
        assertTrue(screen.findViewById(R.id.login_edit_pwd) instanceof EditText);
        assertEquals(app.getString(R.string.deng_lu), ((TextView) screen.findViewById(R.id.login_btn_login)).getText().toString());
        // The wait is bounded by 20000 and ends only once the receiver has set opened[0].
        Harness.waitFor("the cloud channel", () -> opened[0], 20000);
        // ServiceImpl is an inner class, so it is created through the service instance returned by
        // startApp.
        assertTrue(service.new ServiceImpl().isServiceConnected());
        System.out.println("== GlinkTcpService bound, cloud channel open ==");
    }

    /**
     * Prints depth first, two spaces deeper per level; a view that is not VISIBLE returns before
     * the recursion, so its whole subtree is skipped.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Views with NO_ID print an empty name, because getResourceEntryName throws for an id
            // that is not a resource.
            String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + ": \"" + text.getText()
                    + "\"" + (text.getHint() == null ? "" : " (hint \"" + text.getHint() + "\")"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

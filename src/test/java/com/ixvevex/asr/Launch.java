package com.ixvevex.asr;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's start under Robolectric, its host here (README: mvn -B test -Dtest=Launch).
 * Resolves the manifest's launcher intent, starts that activity (and the activity it hands on to, if any, tapping
 * through a screen that hands on only when tapped, such as the intro),
 * prints the texts each screen shows and saves a picture of it as target/screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        if (found.isEmpty()) {
            System.out.println("The manifest declares no launcher activity yet.");
            return;
        }
        launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        bindableServices();
        for (int screen = 1; launcher != null && screen <= 3; screen++) {
            Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, launcher).setup().visible().get();
            System.out.println("Screen " + screen + ": " + type.getName());
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String file = "target/screen-" + screen + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + file);
            launcher = Shadows.shadowOf(activity).getNextStartedActivity();
            // A screen that hands on only when tapped through, as the intro does, gets its last button tapped.
            for (int tap = 0; launcher == null && tap < 5 && lastButton(root) != null; tap++) {
                System.out.println("  [tap " + lastButton(root).getText() + "]");
                lastButton(root).performClick();
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                launcher = Shadows.shadowOf(activity).getNextStartedActivity();
            }
        }
    }

    /** The services created below, kept alive as the system keeps a running service. */
    private static final List<Service> running = new ArrayList<>();

    /** The manifest's bindable services answer a bind as on a device: created, with the binder their onBind returns. */
    private static void bindableServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            ComponentName component = new ComponentName(app, info.name);

            Intent intent = new Intent().setComponent(component);
            Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), intent).create().get();
            running.add(service);
            if (service.onBind(intent) != null) {
                Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
            }
        }
    }

    private static Button lastButton(View view) {
        Button last = view instanceof Button && view.isShown() ? (Button) view : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = lastButton(((ViewGroup) view).getChildAt(i));
                last = found != null ? found : last;
            }
        }
        return last;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

package tv.tok.realmadridchina;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import tv.tok.realmadridchina.soldanor.SoldanorService;

/**
 * The start (README, "Start"): Robolectric plays the device. The Application from the manifest, then
 * the launcher activity and each activity it starts; with -Dphone and -Dpassword the sign-in form is
 * filled in and sent, with -Dtap the view of that id name or showing that text is tapped. The screen's texts are printed (and the latest toast), and its picture saved to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h533dp-hdpi")  // a phone's screen of 480x800 pixels
public class Start {

    private final List<Activity> activities = new ArrayList<>();

    @Test
    public void start() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");  // as on a phone, Retrofit hands the app's callbacks to the main thread (see LoginActivityTest)
        Activity screen = launch();
        String phone = System.getProperty("phone");
        if (phone != null && screen.findViewById(R.id.login_signin_phone_number) != null) {
            ((TextView) screen.findViewById(R.id.login_signin_phone_number)).setText(phone);
            ((TextView) screen.findViewById(R.id.login_signin_password)).setText(System.getProperty("password"));
            screen.findViewById(R.id.login_signin_action_signin).performClick();
        }
        screen = settle(5000);
        String tap = System.getProperty("tap");
        if (tap != null) {
            tap(screen, tap);
            screen = settle(2000);
        }
        print(screen.getWindow().getDecorView());
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("[toast: " + ShadowToast.getTextOfLatestToast() + "]");
        Bitmap bitmap = draw(screen);
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[" + screen.getClass().getName() + ": target/screen.png]");
    }

    /** Starts the app as a device does; returns the activity on top. */
    Activity launch() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // a device attaches the manifest's providers when it starts the app, Robolectric leaves them out: here they come
        // after the Application's onCreate, an order that TokTv takes as well
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        // and it creates a service that the app binds: the screens bind the match data service
        Intent data = new Intent(app, SoldanorService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(data.getComponent(), Robolectric.buildService(SoldanorService.class, data).create().get().onBind(data));
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return settle(0);
    }

    /** Runs the main looper for about ms while the app works, starting the activities it asks for; returns the one on top. */
    Activity settle(long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; ; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            activities.removeIf(Activity::isFinishing);
            draw(activities.get(activities.size() - 1));  // a frame, as the device's screen shows: view animations run on
            if (System.currentTimeMillis() >= end) return activities.get(activities.size() - 1);
        }
    }

    private static Bitmap draw(Activity screen) {
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Opens each screen the app asks for, as a device does: a permission request as a user who allows it, another app's screen is printed. */
    private void start(Intent intent) throws Exception {
        for (; intent != null; intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {  // asked by the activity on top
                String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                Intent granted = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]);  // each PERMISSION_GRANTED (0)
                shadowOf(activities.get(activities.size() - 1)).receiveResult(intent, Activity.RESULT_OK, granted);
                continue;
            }
            if (intent.getComponent() == null) {  // another app's: the start stays on the app's screen
                System.out.println("[another app: " + intent + "]");
                continue;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            // a device keeps the orientation that the app asks for (ToolbarActivity) over the recreation it asks for; Robolectric doesn't
            controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            activities.add(controller.setup().visible().get());
        }
    }

    /** Taps the view with that id name, or else the one showing that text. */
    private static void tap(Activity screen, String what) {
        int id = screen.getResources().getIdentifier(what, "id", screen.getPackageName());
        View view = id != 0 ? screen.findViewById(id) : find(screen.getWindow().getDecorView(), what);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() : ((TextView) view).getHint();
            if (text != null && text.length() > 0) System.out.println(text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}

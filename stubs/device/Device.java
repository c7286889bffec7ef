// Stand-in for the device and its user: runs the app under Robolectric with the backend stand-in, reads actions from
// standard input, does the host's part (starts activities and services the app asks for, delivers results, location,
// push messages) and prints each screen, saving a PNG of it under target/screens.
package device;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class Device {
    private static final String FCM_SERVICE = "com.evrovia.allpointsrewards.core.gcm.MyFcmListenerService";

    /** The start command: the app from its launcher, a person's actions from standard input. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @LooperMode(LooperMode.Mode.PAUSED)
    @Config(qualifiers = "w360dp-h640dp")
    public static class Start {
        @Test
        public void run() throws Exception {
            Process server = startBackend();
            try {
                startProcess();
                Device device = new Device(true);
                device.launch();
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                // Reading stops once the last screen has finished. A real device would go on to
                // its home screen instead.
                for (String line; (line = in.readLine()) != null && !device.stack.isEmpty(); ) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    System.out.println("> " + line);
                    device.act(line);
                }
            } finally {
                server.destroy();
            }
        }
    }

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final Deque<Screen> stack = new ArrayDeque<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final boolean print;
    private int shots;
    private Toast lastToast;
    private ShadowActivity.PermissionsRequest answered;
    private Location fix;
    private long fixAt;
    private int logsShown;
    private final List<String> handedOn = new ArrayList<>();
    private final java.util.Map<Class<?>, org.robolectric.android.controller.ServiceController<? extends Service>> services = new java.util.HashMap<>();
    private final java.util.Map<Class<?>, Integer> startIds = new java.util.HashMap<>();
    private int startId;

    public Device(boolean print) {
        this.print = print;
    }

    /** Starts the backend stand-in in a process of its own, away from the device's security providers, and waits for it. */
    public static Process startBackend() throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dbackend.keystore=" + System.getProperty("backend.keystore"), "-Dbackend.seed=" + System.getProperty("backend.seed"),
                "backend.Backend", "443").redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (int i = 0; i < 200 && p.isAlive(); i++) {
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", 443)) {
                return p;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the backend stand-in did not start");
    }

    /** Gives the device its id and creates the manifest's content providers, as the system does when the app's process starts. */
    public static void startProcess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fresh random ANDROID_ID is set on every run. Android keeps this value stable for the
        // app across restarts of its process.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID,
                Long.toHexString(new java.util.Random().nextLong()));
        // The manifest's install-time permissions are held from the start; location is on in its usual mode (GPS and network).
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        org.robolectric.shadows.ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        location.setLocationEnabled(true);
        for (android.content.pm.ProviderInfo p : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(android.content.ContentProvider.class)).create(p);
        }
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    public Activity launch() throws Exception {
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        settle(2000);
        show();
        return top();
    }

    /** Does one action as a person would, lets the app run, and returns the screen then in front. */
    public Activity act(String line) throws Exception {
        try {
            perform(line);
        } catch (RuntimeException e) {
            System.out.println("! " + e);
        }
        settle(1500);
        show();
        return stack.isEmpty() ? null : top();
    }

    /** The texts that the screen in front shows, dialogs first. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : roots()) {
            for (View v : all(root, new ArrayList<>())) {
                String text = v.getParent() instanceof AbsSpinner ? "" : v instanceof TextView ? ((TextView) v).getText().toString().replace('\n', ' ') : "";
                if (v instanceof CompoundButton) text = (text + (((CompoundButton) v).isChecked() ? " (on)" : " (off)")).trim();
                if (!v.isEnabled() && text.length() > 0) text += " (disabled)";
                if (v instanceof AbsSpinner && ((AbsSpinner) v).getSelectedItem() != null) text = ((AbsSpinner) v).getSelectedItem().toString();
                if (v instanceof RatingBar) text = ((RatingBar) v).getRating() + " of " + ((RatingBar) v).getNumStars() + " stars";
                if (v instanceof DatePicker) text = String.format("%04d-%02d-%02d", ((DatePicker) v).getYear(), ((DatePicker) v).getMonth() + 1, ((DatePicker) v).getDayOfMonth());
                if (v instanceof WebView) text = web((WebView) v);
                if (v instanceof ViewPager && ((ViewPager) v).getAdapter() != null) text = "page " + (((ViewPager) v).getCurrentItem() + 1) + " of " + ((ViewPager) v).getAdapter().getCount();
                if (text.length() > 0) {
                    String id = idName(v);
                    texts.add((id != null ? "[" + id + "] " : "") + text);
                }
            }
        }
        return texts;
    }

    /** The data (HTML) that a web view was given to show, if any. */
    private static String data(WebView v) {
        org.robolectric.shadows.ShadowWebView s = shadowOf(v);
        return s.getLastLoadDataWithBaseURL() != null ? s.getLastLoadDataWithBaseURL().data : s.getLastLoadData() != null ? android.net.Uri.decode(s.getLastLoadData().data) : null;
    }

    /** The URL that a web view loaded, or the text of the data it was given. */
    private static String web(WebView v) {
        String data = data(v);
        if (shadowOf(v).getLastLoadedUrl() != null || data == null) return shadowOf(v).getLastLoadedUrl() == null ? "" : "web: " + shadowOf(v).getLastLoadedUrl();
        data = android.text.Html.fromHtml(data.replaceAll("(?s)<(style|script).*?</\\1>", ""), 0).toString().replaceAll("\\s+", " ").trim();
        return "web data: " + (data.length() > 200 ? data.substring(0, 200) + "..." : data);
    }

    private void perform(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "tap": click(find(arg)); break;
            case "type": {
                String[] p = arg.split("\\s+", 2);
                ((EditText) find(p[0])).setText(p.length > 1 ? p[1] : "");
                break;
            }
            case "menu": menu(arg); break;
            case "back": {
                List<Dialog> dialogs = dialogs();
                if (dialogs.isEmpty()) top().onBackPressed();
                else dialogs.get(0).onBackPressed();
                break;
            }
            case "scroll": {
                View list = null;
                int dir = 1;
                for (String p : arg.split("\\s+")) {
                    if (p.equals("up")) dir = -1;
                    else if (!p.isEmpty() && !p.equals("down")) list = find(p);
                }
                if (list == null) list = scrollable(dir);
                if (list == null || !scroll(list, dir)) System.out.println("! nothing to scroll");
                break;
            }
            case "swipe": {
                String[] p = arg.split("\\s+");
                int step = p[0].equals("left") ? 1 : -1;
                ViewPager pager = p.length > 1 ? (ViewPager) find(p[1]) : null;
                for (View root : roots()) { // the pager on top: the last drawn of the first window that has one
                    for (View v : all(root, new ArrayList<>())) if (p.length < 2 && v instanceof ViewPager && v.canScrollHorizontally(step)) pager = (ViewPager) v;
                    if (pager != null) break;
                }
                if (pager == null) throw new IllegalArgumentException("no pager to swipe " + p[0]);
                pager.setCurrentItem(pager.getCurrentItem() + step, false);
                break;
            }
            case "choose": {
                String[] p = arg.split("\\s+", 2);
                AbsSpinner s = (AbsSpinner) find(p[0]);
                List<String> items = new ArrayList<>();
                int pick = -1;
                for (int i = 0; i < s.getCount(); i++) {
                    items.add(String.valueOf(s.getItemAtPosition(i)));
                    if (p.length > 1 && items.get(i).equalsIgnoreCase(p[1])) pick = i;
                }
                if (pick < 0) throw new IllegalArgumentException("no item " + (p.length > 1 ? p[1] : "") + " among " + items);
                s.setSelection(pick);
                break;
            }
            case "rate": {
                String[] p = arg.split("\\s+");
                ((RatingBar) find(p[0])).setRating(Float.parseFloat(p[1]));
                break;
            }
            case "date": {
                String[] p = arg.split("[\\s-]+");
                ((DatePicker) find(p[0])).updateDate(Integer.parseInt(p[1]), Integer.parseInt(p[2]) - 1, Integer.parseInt(p[3]));
                break;
            }
            case "link": link(arg); break;
            case "allow": allow(); break;
            case "location": {
                String[] p = arg.split("\\s+");
                // Fixes always come from the GPS provider with 10 m accuracy. The network provider
                // enabled in startProcess never reports one here.
                Location l = new Location(LocationManager.GPS_PROVIDER);
                l.setLatitude(Double.parseDouble(p[0]));
                l.setLongitude(Double.parseDouble(p[1]));
                l.setAccuracy(10f);
                fix = l;
                deliver();
                break;
            }
            case "push": {
                Intent i = new Intent().setClassName(app, FCM_SERVICE);
                for (String kv : arg.split("\\s+")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) i.putExtra(kv.substring(0, eq), kv.substring(eq + 1).replace('_', ' '));
                }
                app.startService(i);
                break;
            }
            case "notification": {
                List<Notification> all = notifications();
                // A tap on a notification only sends its content intent. The notification stays in
                // the list even where it is set to cancel itself on a tap, which Android would
                // remove.
                all.get(Integer.parseInt(arg.isEmpty() ? "0" : arg)).contentIntent.send();
                break;
            }
            case "wait": settle((long) (Double.parseDouble(arg) * 1000)); break;
            case "leave": { // the home button, then back to the app a second later
                stack.peek().controller.pause().saveInstanceState(new android.os.Bundle()).stop();
                settle(1000);
                stack.peek().controller.restart().resume();
                break;
            }
            default: System.out.println("! actions: tap ID|TEXT, type ID TEXT, scroll [ID] [up], swipe left|right [ID], choose ID TEXT, rate ID N, "
                    + "date ID YYYY-MM-DD, link TEXT|URL, menu ID|TEXT, back, allow, location LAT LNG, push K=V..., notification N, wait SECONDS, leave");
        }
    }

    /** Follows a link of a web view or text in front, by its address or its text, as a tap on it does. */
    private void link(String key) {
        for (View root : roots()) {
            for (View v : all(root, new ArrayList<>())) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("<a\\s[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>", java.util.regex.Pattern.DOTALL)
                        .matcher(v instanceof WebView && data((WebView) v) != null ? data((WebView) v) : "");
                while (m.find()) {
                    if (key.equals(m.group(1)) || key.equalsIgnoreCase(m.group(2).replaceAll("<[^>]*>", "").trim())) {
                        android.webkit.WebViewClient client = shadowOf((WebView) v).getWebViewClient();
                        if (client == null || !client.shouldOverrideUrlLoading((WebView) v, m.group(1))) ((WebView) v).loadUrl(m.group(1));
                        return;
                    }
                }
                CharSequence t = v instanceof TextView ? ((TextView) v).getText() : "";
                if (!(t instanceof android.text.Spanned)) continue;
                for (android.text.style.URLSpan span : ((android.text.Spanned) t).getSpans(0, t.length(), android.text.style.URLSpan.class)) {
                    String text = t.subSequence(((android.text.Spanned) t).getSpanStart(span), ((android.text.Spanned) t).getSpanEnd(span)).toString().trim();
                    if (key.equals(span.getURL()) || key.equalsIgnoreCase(text)) {
                        span.onClick(v);
                        return;
                    }
                }
            }
        }
        throw new IllegalArgumentException("no link " + key);
    }

    /** Delivers the last location given again with the time now, as the GPS of a phone keeps doing. */
    private void deliver() {
        Location l = new Location(fix);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        fixAt = SystemClock.uptimeMillis();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** The first list or scroll view in front that can scroll that way (1 down, -1 up). */
    private View scrollable(int dir) {
        for (View root : touchable()) {
            for (View v : all(root, new ArrayList<>())) if (!(v instanceof WebView) && v.canScrollVertically(dir)) return v;
        }
        return null;
    }

    /** Scrolls by most of its height, as a person's swipe does. */
    private static boolean scroll(View v, int dir) {
        if (!v.canScrollVertically(dir)) return false;
        int dy = dir * Math.max(1, v.getHeight() * 3 / 4);
        if (v instanceof AbsListView) ((AbsListView) v).scrollListBy(dy);
        else v.scrollBy(0, dy);
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    public Activity top() {
        return stack.peek().controller.get();
    }

    private void open(Intent intent, int requestCode) {
        // Unlike Android, which matches an intent without a component against the intent filters
        // of installed apps (this app's own included), such an intent opens nothing here. It is
        // only recorded as handed to another app, and a permission request is not recorded at all.
        if (intent != null && intent.getComponent() == null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) handedOn.add(describe(intent));
        if (intent == null || intent.getComponent() == null) return;
        try {
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Only FLAG_ACTIVITY_SINGLE_TOP, the singleTop launch mode and
            // FLAG_ACTIVITY_CLEAR_TASK change how a screen opens. Android also honours flags such
            // as FLAG_ACTIVITY_CLEAR_TOP and the singleTask and singleInstance modes; here those
            // just push a new screen on top.
            if (!stack.isEmpty() && top().getClass() == c && ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                    || app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP)) {
                stack.peek().controller.pause().newIntent(intent).resume(); // a single-top screen on top takes the intent itself
                return;
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) stack.pop().controller.pause().stop().destroy();
            } else if (!stack.isEmpty()) {
                stack.peek().controller.pause().stop();
            }
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(c, intent);
            if (requestCode >= 0) shadowOf(screen.get()).setCallingPackage(app.getPackageName());
            stack.push(new Screen(screen.setup(), requestCode));
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            System.out.println("! no activity " + intent.getComponent().getClassName());
        }
    }

    /** What an intent for another app carries: action, data, type, package, e-mail, subject and text (a chooser's target). */
    private static String describe(Intent i) {
        Intent target = i.getParcelableExtra(Intent.EXTRA_INTENT);
        if (target != null) return describe(target) + " (chooser \"" + i.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\")";
        StringBuilder s = new StringBuilder(String.valueOf(i.getAction()));
        if (i.getData() != null) s.append(' ').append(i.getData());
        if (i.getType() != null) s.append(" type=").append(i.getType());
        if (i.getPackage() != null) s.append(" package=").append(i.getPackage());
        if (i.getStringArrayExtra(Intent.EXTRA_EMAIL) != null) s.append(" email=").append(String.join(",", i.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        if (i.getCharSequenceExtra(Intent.EXTRA_SUBJECT) != null) s.append(" subject=\"").append(i.getCharSequenceExtra(Intent.EXTRA_SUBJECT)).append('"');
        if (i.getCharSequenceExtra(Intent.EXTRA_TEXT) != null) s.append(" text=\"").append(i.getCharSequenceExtra(Intent.EXTRA_TEXT)).append('"');
        return s.toString();
    }

    /** Runs the main looper in step with the clock, starting what the app asked for, until the time is up. */
    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (fix != null && SystemClock.uptimeMillis() - fixAt >= 1000) deliver();
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) startService(service);
            // At most one activity start is taken per 50 ms step, and a start for a result goes
            // before a plain one. Two starts asked for in the same step may therefore open in
            // another order than the app asked, unlike Android, which starts them in turn.
            ShadowActivity.IntentForResult forResult = shadowOf(app).getNextStartedActivityForResult();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (forResult != null) open(forResult.intent, forResult.requestCode);
            else if (started != null) open(started, -1);
            while (!stack.isEmpty() && top().isFinishing()) {
                Screen done = stack.pop();
                ShadowActivity s = shadowOf(done.controller.get());
                done.controller.pause().stop().destroy();
                if (stack.isEmpty()) break;
                if (done.requestCode >= 0) {
                    shadowOf(top()).receiveResult(done.controller.getIntent(), s.getResultCode(), s.getResultIntent());
                }
                stack.peek().controller.restart().resume();
            }
            if (!stack.isEmpty()) {
                ShadowActivity.PermissionsRequest r = shadowOf(top()).getLastRequestedPermission();
                boolean held = r != null && java.util.Arrays.stream(r.requestedPermissions)
                        .allMatch(p -> app.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED);
                if (r != answered && held) allow();
            }
            Thread.sleep(50);
        }
    }

    /** One instance a service class while it runs, as Android keeps it; a start after it stopped itself creates it again. */
    private void startService(Intent intent) throws Exception {
        if (intent.getComponent() == null) return;
        Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        org.robolectric.android.controller.ServiceController<? extends Service> s = services.get(c);
        // A service that called stopSelf stays created here until the next start of its class,
        // when it is destroyed and built anew. Android destroys it soon after a matching stopSelf,
        // so its onDestroy comes later here, and never if the class is not started again.
        if (s != null && shadowOf(s.get()).isStoppedBySelf() && (shadowOf(s.get()).getStopSelfId() == 0 || shadowOf(s.get()).getStopSelfId() == startIds.get(c))) {
            s.destroy();
            s = null;
        }
        if (s == null) services.put(c, s = Robolectric.buildService(c, intent).create());
        startIds.put(c, ++startId);
        s.withIntent(intent).startCommand(0, startId);
    }

    /** Grants what the app asked for, as a person does in the system's dialog; granted before, it is answered at once. */
    private void allow() {
        // Every requested permission is granted. Unlike the system's dialog, there is no action
        // that denies one.
        ShadowActivity.PermissionsRequest r = shadowOf(top()).getLastRequestedPermission();
        if (r == null || r == answered) return;
        answered = r;
        shadowOf(app).grantPermissions(r.requestedPermissions);
        int[] granted = new int[r.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Answered through the activity's result dispatch, as the system does, so that it may ask again later.
        Intent result = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", granted);
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, top(), "dispatchActivityResult",
                from(String.class, "@android:requestPermissions:"), from(int.class, r.requestCode), from(int.class, Activity.RESULT_OK),
                from(Intent.class, result), from(String.class, "permissions"));
    }

    /** The dialogs showing over the screen in front, the last shown first (a dialog of a screen behind is not seen). */
    private List<Dialog> dialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (d.isShowing() && d.getWindow() != null && (!(c instanceof Activity) || !stack.isEmpty() && c == top())) dialogs.add(0, d);
        }
        return dialogs;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (Dialog d : dialogs()) roots.add(d.getWindow().getDecorView());
        if (!stack.isEmpty()) roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /** The windows that a touch reaches: the open dialog on top alone, else the screen. */
    private List<View> touchable() {
        List<Dialog> dialogs = dialogs();
        return dialogs.isEmpty() ? roots() : java.util.Collections.singletonList(dialogs.get(0).getWindow().getDecorView());
    }

    /** The view of that id name or text; one not in sight is brought into view by scrolling down, then up, as a person does. */
    private View find(String key) {
        for (int dir : new int[]{1, -1}) {
            for (int i = 0; i < 100; i++) {
                for (View root : touchable()) {
                    View v = find(root, key);
                    if (v != null) return v;
                }
                View list = scrollable(dir);
                if (list == null || !scroll(list, dir)) break;
            }
        }
        throw new IllegalArgumentException("no view " + key);
    }

    private View find(View v, String key) {
        if (!v.isShown()) return null;
        if (key.equals(idName(v)) || (v instanceof TextView && key.equalsIgnoreCase(((TextView) v).getText().toString().replace('\n', ' ').trim()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(View v) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.isClickable() || c.getParent() instanceof android.widget.AdapterView) {
                if (c.getParent() instanceof android.widget.AdapterView) {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) c.getParent();
                    int pos = list.getPositionForView(c);
                    list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                } else if (c.isEnabled()) {
                    c.performClick();
                }
                return;
            }
        }
        if (v.isEnabled()) v.performClick();
    }

    /** A drawer or toolbar item by title or id name, else the options menu item of that id ("home" is the toolbar's home button). */
    private void menu(String key) {
        for (View root : roots()) {
            for (View v : all(root, new ArrayList<>(), false)) {
                if ("home".equals(key) && v instanceof Toolbar && v.isShown() && ((Toolbar) v).getNavigationIcon() != null) {
                    ((View) org.robolectric.util.ReflectionHelpers.getField(v, "mNavButtonView")).performClick();
                    return;
                }
                Menu m = v instanceof NavigationView ? ((NavigationView) v).getMenu() : v instanceof Toolbar ? ((Toolbar) v).getMenu() : null;
                MenuItem item = m == null || "home".equals(key) ? null : item(m, key);
                if (item != null) {
                    m.performIdentifierAction(item.getItemId(), 0);
                    return;
                }
            }
        }
        int id = "home".equals(key) ? android.R.id.home : app.getResources().getIdentifier(key, "id", app.getPackageName());
        if (id == 0 || !shadowOf(top()).clickMenuItem(id)) {
            // An id that no options menu item has still reaches onOptionsItemSelected, through a
            // RoboMenuItem with that id (0 where the name is unknown). A person could not tap such
            // an item on a real device.
            top().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(id));
        }
    }

    private MenuItem item(Menu m, String key) {
        for (int i = 0; i < m.size(); i++) {
            MenuItem it = m.getItem(i);
            if (it.isVisible() && (key.equalsIgnoreCase(String.valueOf(it.getTitle())) || key.equals(idName(it.getItemId())))) return it;
            if (it.hasSubMenu() && item(it.getSubMenu(), key) != null) return item(it.getSubMenu(), key);
        }
        return null;
    }

    private static List<View> all(View v, List<View> out) {
        return all(v, out, true);
    }

    /** The views under v; a closed drawer's views count too where shownOnly is false. */
    private static List<View> all(View v, List<View> out, boolean shownOnly) {
        if (shownOnly && !v.isShown()) return out;
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), out, shownOnly);
        }
        return out;
    }

    private String idName(View v) {
        return idName(v.getId());
    }

    private String idName(int id) {
        if (id == View.NO_ID || (id >>> 24) != 0x7f) return null;
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Draws the screen as the device does after each action (a drawer slides only while drawn, then comes to rest), printing it where asked. */
    private void show() throws Exception {
        Bitmap bitmap = stack.isEmpty() ? null : draw(top());
        shadowOf(Looper.getMainLooper()).idle();
        if (!print) {
            handedOn.clear();
            return;
        }
        if (stack.isEmpty()) {
            for (String h : handedOn) System.out.println("  to another app: " + h.replace('\n', ' '));
            handedOn.clear();
            System.out.println("== (app closed)");
            return;
        }
        Activity a = top();
        System.out.println("== " + a.getClass().getSimpleName() + (a.getTitle() != null ? " \"" + a.getTitle() + "\"" : ""));
        for (String t : texts()) System.out.println("  " + t);
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        if (r != null && r != answered) System.out.println("  asks permission: " + String.join(", ", r.requestedPermissions) + " (allow)");
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        lastToast = toast;
        for (String h : handedOn) System.out.println("  to another app: " + h.replace('\n', ' '));
        handedOn.clear();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (ShadowLog.LogItem l : logs.subList(Math.min(logsShown, logs.size()), logs.size())) {
            if (l.tag.equals("FirebaseAnalytics") || l.tag.equals("Answers")) System.out.println("  analytics: " + l.tag + " " + l.msg);
        }
        logsShown = logs.size();
        List<Notification> ns = notifications();
        for (int i = 0; i < ns.size(); i++) {
            System.out.println("  notification " + i + ": " + ns.get(i).extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " - " + ns.get(i).extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        if (bitmap != null) {
            File dir = new File(System.getProperty("device.screens", "target/screens"));
            dir.mkdirs();
            File png = new File(dir, String.format("%03d-%s.png", ++shots, a.getClass().getSimpleName()));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  (screen saved to " + png.getPath() + ")");
        }
    }

    private Bitmap draw(Activity a) {
        View decor = a.getWindow().getDecorView();
        if (decor.getWidth() <= 0 || decor.getHeight() <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        List<Dialog> dialogs = dialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) dialogs.get(i).getWindow().getDecorView().draw(canvas);
        return bitmap;
    }
}

package com.ralrevik.android.wink.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.cyteria.edisonservice.EdisonServiceStandIn;

import cloud.Cloud;

import places.Places;
import weather.Weather;
import web.Web;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The panel as the start drives it (README, "Start"), for the start and the tests: boots the app
 * under Robolectric as the panel does, with the cloud stand-in serving and the Edison stand-in
 * bound, brings up the activities and services the app starts, and runs the start's commands. A
 * Robolectric test or start that uses it registers the shadows in SHADOWS.
 */
public class Panel {
	/**
	 * A background thread's SystemClock.sleep (the HTTP client's retry pause) takes real time, as on
	 * the device, instead of moving the main looper's clock on; `wait` moves that.
	 */
	@Implements(SystemClock.class)
	public static class ThreadSleep extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long millis) {
			if(Looper.myLooper() == Looper.getMainLooper()) {
				ShadowPausedSystemClock.sleep(millis);
				return;
			}
			try {
				Thread.sleep(millis);
			} catch(InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private int startId = 0;
	private int toasts = 0;
	private String last;

	public final Cloud cloud = new Cloud();
	public final EdisonServiceStandIn edison = new EdisonServiceStandIn(app);
	public final Web web = new Web();
	public final Places places = new Places();
	public final Weather weather = new Weather(places);
	private int reboots = 0;
	/** The intents the app started outside itself. */
	public final List<Intent> outside = new ArrayList<Intent>();

	/** Starts the stand-ins, then boots the app as the panel does. */
	public Panel() throws Exception {
		// a fresh device: the app installs EventBus's default instance at each boot (tests share the JVM)
		Field defaultBus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
		defaultBus.setAccessible(true);
		defaultBus.set(null, null);
		cloud.start();
		web.host("ip-api.com", places::ipApi);
		web.host("firmware-images.example", cloud::files);
		cloud.host("geocoder.service.example", places::geocoder);
		cloud.host("geocoder-staging.service.example", places::geocoder);
		cloud.host("weather.service.example", weather::handle);
		web.start();
		// the device's own id, which the app sends the cloud
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.cyteria.edisonservice", "com.cyteria.edisonservice.EdisonService"), edison);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		settle();
	}

	public void stop() {
		cloud.stop();
		web.stop();
	}

	/** Runs one command line of the start's, then what the app started. */
	public void run(String line) throws Exception {
		String[] words = line.trim().split("\\s+", 3);
		if(!words[0].isEmpty())
			command(words);
		settle();
		// the app asked the device to restart
		List<String> reasons = shadowOf(app.getSystemService(PowerManager.class)).getRebootReasons();
		for(; reboots < reasons.size(); reboots++)
			System.out.println("power: reboot(" + reasons.get(reboots) + ")");
	}

	private void command(String[] words) throws Exception {
		switch(words[0]) {
		case "tap": tap(words.length > 2 ? view(words[1], Integer.parseInt(words[2])) : view(words[1])); break;
		case "longtap": view(words[1]).performLongClick(); break;
		case "type": ((EditText) view(words[1])).setText(words.length > 2 ? words[2] : ""); break;
		case "back": top().onBackPressed(); break;
		case "wait":
			// the main looper's clock and the background threads' real time move on together
			for(long ms = (long) (Double.parseDouble(words[1]) * 1000); ms > 0; ms -= 100) {
				Thread.sleep(Math.min(ms, 100));
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(ms, 100)));
				settle();
				for(View window : windows())
					draw(window);
			}
			break;
		case "shot":
			Bitmap bitmap = draw(windows().get(0));
			try(OutputStream out = new FileOutputStream(words[1])) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("shot " + words[1] + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
			break;
		case "press": edison.press(Integer.parseInt(words[1])); break;
		case "proximity": edison.proximity(); break;
		case "temperature": edison.setTemperature(Float.parseFloat(words[1])); break;
		case "humidity": edison.setHumidity(Float.parseFloat(words[1])); break;
		case "wifi": WifiStandIn.inRange(words[1], words.length > 2 ? words[2] : null); break;
		case "bulb": edison.bulb(words.length > 2 ? words[1] + " " + words[2] : words[1]); break;
		case "pair": cloud.pair(); break;
		case "location": System.out.println(places.locate(words.length > 2 ? words[1] + " " + words[2] : words[1])); break;
		case "weather": System.out.println(weather.set(words[1], words.length > 2 ? words[2] : null)); break;
		case "cloud":
			if(words[1].equals("drop")) {
				cloud.agent.drop();
				break;
			}
			String[] args = words[2].split("\\s+");
			System.out.println(words[1].equals("scene") ? cloud.scene(args[0], args[1], args[2].equals("on"))
					: words[1].equals("update") ? cloud.update(words[2]) : cloud.script(words[2]));
			break;
		case "drag": drag(view(words[1]), words[2].split("\\s+")); break;
		case "touch": finger(false, centre(words.length > 2 ? view(words[1], Integer.parseInt(words[2])) : view(words[1]), 0)); break;
		case "swipe": swipe(view(words[1]), words[2].equals("up")); break;
		case "widget-removed":
			app.sendBroadcast(new Intent("com.norrefen.widget.intent.remove").putExtra("package_name", words[1]));
			break;
		default:
			System.out.println("! commands: tap ID, longtap ID, type ID TEXT, back, wait SECONDS, shot FILE.png, "
					+ "press BUTTON, proximity, temperature VALUE, humidity VALUE, wifi SSID [PASSWORD], bulb NAME, pair, "
					+ "location PLACE|off, weather CITY TEMP ICON SUMMARY, cloud scene NAME DEVICE on|off, cloud update FILE, cloud drop, "
					+ "cloud script FILE, touch ID [N], drag ID FROM TO, swipe ID up|down, widget-removed PACKAGE, quit");
		}
	}

	/** Lets go of views a removed fragment left drawn for its exit animation once no animation runs on them. */
	@SuppressWarnings("unchecked")
	private static void endTransitions(View view) throws Exception {
		if(!(view instanceof ViewGroup))
			return;
		Field disappearing = ViewGroup.class.getDeclaredField("mDisappearingChildren");
		disappearing.setAccessible(true);
		List<View> children = (List<View>) disappearing.get(view);
		if(children != null)
			for(View child : new ArrayList<View>(children))
				if(child.getAnimation() == null)
					children.remove(child);
		for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			endTransitions(((ViewGroup) view).getChildAt(i));
	}

	/** A frame of the window, as the display would draw it: view animations move on only when drawn. */
	private static Bitmap draw(View window) throws Exception {
		endTransitions(window);
		// the frame's time, which the display's draw would set: animations read it
		Field attachInfo = View.class.getDeclaredField("mAttachInfo");
		attachInfo.setAccessible(true);
		Object info = attachInfo.get(window);
		Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
		drawingTime.setAccessible(true);
		drawingTime.setLong(info, SystemClock.uptimeMillis());
		window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
		window.layout(0, 0, window.getWidth(), window.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Runs the main looper and brings up, stops and finishes what the app asked for, until nothing is left. */
	private void settle() throws Exception {
		for(boolean more = true; more; ) {
			shadowOf(Looper.getMainLooper()).idle();
			more = false;
			for(Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; more = true)
				startActivity(intent);
			for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; more = true) {
				// Robolectric lists binds as starts too: the Edison one is outside the app
				String name = component(app.getPackageManager().resolveService(intent, 0), intent);
				if(name == null)
					continue;
				if(!services.containsKey(name))
					services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
				services.get(name).withIntent(intent).startCommand(0, ++startId);
			}
			for(Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; more = true) {
				ServiceController<? extends Service> service = services.remove(component(app.getPackageManager().resolveService(intent, 0), intent));
				if(service != null)
					service.destroy();
			}
			for(String name : new ArrayList<String>(services.keySet())) {
				if(shadowOf(services.get(name).get()).isStoppedBySelf()) {
					services.remove(name).destroy();
					more = true;
				}
			}
			for(int i = activities.size() - 1; i >= 0; i--) {
				if(!activities.get(i).get().isFinishing())
					continue;
				ActivityController<? extends Activity> finished = activities.remove(i);
				if(i == activities.size()) {
					finished.pause();
					if(i > 0)
						activities.get(i - 1).restart().resume();
					finished.stop();
				}
				finished.destroy();
				more = true;
			}
		}
	}

	private void startActivity(Intent intent) throws Exception {
		String name = component(app.getPackageManager().resolveActivity(intent, 0), intent);
		if(name == null) {
			outside.add(intent);
			System.out.println("(outside the app: " + intent + (intent.getExtras() != null ? " " + intent.getExtras() : "") + ")");
			return;
		}
		ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, name), 0);
		int flags = intent.getFlags();
		for(int i = activities.size() - 1; i >= 0; i--) {
			if(activities.get(i).get().getClass().getName().equals(name) && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
					|| (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && i == activities.size() - 1)) {
				// the instance there takes the intent; what is above it is finished
				for(int j = activities.size() - 1; j > i; j--)
					activities.get(j).get().finish();
				if(i == activities.size() - 1)
					activities.get(i).pause().newIntent(intent).resume();
				else
					activities.get(i).newIntent(intent);
				return;
			}
		}
		ActivityController<? extends Activity> below = activities.isEmpty() ? null : activities.get(activities.size() - 1);
		if(below != null)
			below.pause();
		ActivityController<? extends Activity> activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).create();
		if(activity.get().isFinishing()) {
			activity.destroy();
			if(below != null)
				below.resume();
			return;
		}
		activities.add(activity.start().postCreate(null).resume().visible());
		if(below != null)
			below.stop();
	}

	/** A tap on a list row goes to the list, as a finger's would; any other to the view. */
	private static void tap(View view) {
		for(View row = view; !view.hasOnClickListeners() && row.getParent() instanceof View; row = (View) row.getParent()) {
			if(row.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) row.getParent();
				int position = list.getPositionForView(row);
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		view.performClick();
	}

	/**
	 * A finger on the top window: down at the first point (window coordinates), held for a long press when asked,
	 * moved through the others 16 ms apart, lifted at the last.
	 */
	@SuppressWarnings("unchecked")
	private void finger(boolean hold, float[]... points) {
		View window = windows().get(0);
		long down = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, points[0][0], points[0][1], 0));
		// windows that watch for touches outside them (the app's touch-detection overlay) learn of it, as on the device
		try {
			Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
			Field views = global.getClass().getDeclaredField("mViews");
			views.setAccessible(true);
			for(View other : new ArrayList<View>((List<View>) views.get(global)))
				if(other != window && other.getLayoutParams() instanceof android.view.WindowManager.LayoutParams
						&& (((android.view.WindowManager.LayoutParams) other.getLayoutParams()).flags & android.view.WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) != 0)
					other.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		} catch(ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold ? android.view.ViewConfiguration.getLongPressTimeout() + 100 : 50));
		for(int i = 1; i < points.length; i++) {
			window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, points[i][0], points[i][1], 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
		float[] last = points[points.length - 1];
		window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, last[0], last[1], 0));
	}

	/** The view's centre in its window, moved by a fraction of its height. */
	private static float[] centre(View view, float down) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f + down * view.getHeight()};
	}

	/** `drag ID FROM TO`: a long press on the FROM-th item (from 1) of the list or grid, moved onto the TO-th, lifted. */
	private void drag(View view, String[] items) {
		float[] from = centre(((ViewGroup) view).getChildAt(Integer.parseInt(items[0]) - 1), 0);
		float[] to = centre(((ViewGroup) view).getChildAt(Integer.parseInt(items[1]) - 1), 0);
		float[][] points = new float[6][];
		for(int i = 0; i < points.length; i++)
			points[i] = new float[] {from[0] + (to[0] - from[0]) * i / 5, from[1] + (to[1] - from[1]) * i / 5};
		finger(true, points);
	}

	/** `swipe ID up|down`: a finger moved over most of the view's height (up shows what is below). */
	private void swipe(View view, boolean up) {
		float[][] points = new float[9][];
		for(int i = 0; i < points.length; i++)
			points[i] = centre(view, (up ? -0.35f : 0.35f) * i / 8 * 2 - (up ? -0.35f : 0.35f));
		finger(false, points);
	}

	/** The app's class the intent goes to, or null for one outside the app. */
	private String component(ResolveInfo resolved, Intent intent) {
		ComponentName component = intent.getComponent();
		if(component == null && resolved != null) {
			ComponentInfo info = resolved.activityInfo != null ? resolved.activityInfo : resolved.serviceInfo;
			component = new ComponentName(info.packageName, info.name);
		}
		return component != null && component.getPackageName().equals(app.getPackageName()) ? component.getClassName() : null;
	}

	private Activity top() {
		return activities.get(activities.size() - 1).get();
	}

	/** The windows shown, top first: a showing dialog's, then the top activity's. */
	private List<View> windows() {
		List<View> windows = new ArrayList<View>();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if(dialog != null && dialog.isShowing())
			windows.add(dialog.getWindow().getDecorView());
		if(!activities.isEmpty())
			windows.add(top().getWindow().getDecorView());
		return windows;
	}

	private List<View> shown() {
		List<View> views = new ArrayList<View>();
		for(View window : windows())
			collect(window, views);
		return views;
	}

	private static void collect(View view, List<View> views) {
		// shown and at least partly on the screen (a pager's other pages are not)
		if(view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect()))
			return;
		views.add(view);
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), views);
	}

	private View view(String id) {
		return view(id, 1);
	}

	/** The nth view shown with that id, from 1. */
	private View view(String id, int nth) {
		for(View view : shown())
			if(id.equals(id(view)) && --nth == 0)
				return view;
		throw new IllegalArgumentException("no view shown with id " + id);
	}

	/** The id's resource entry name, or null for none or one of the platform's. */
	private static String id(View view) {
		if(view.getId() == View.NO_ID || view.getId() >>> 24 == 0x01)
			return null;
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch(RuntimeException e) {
			return "#" + Integer.toHexString(view.getId());
		}
	}

	/** Prints the screen (a screen as the last one only named) and a new toast. */
	public void show() {
		String screen = screen();
		String header = screen.replaceFirst("\n[\\s\\S]*", "");
		System.out.println(screen.equals(last) ? header + " (same)" : screen);
		last = screen;
		if(ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** The screen: the top activity and its fragments, then each view shown with an id or text. */
	public String screen() {
		if(activities.isEmpty())
			return "== no activity";
		StringBuilder screen = new StringBuilder("== " + top().getClass().getSimpleName());
		if(top() instanceof FragmentActivity)
			fragments(((FragmentActivity) top()).getSupportFragmentManager(), screen);
		for(android.app.Fragment fragment : top().getFragmentManager().getFragments())
			if(fragment.isVisible())
				screen.append(" / ").append(fragment.getClass().getSimpleName());
		if(windows().size() > 1)
			screen.append(" + dialog");
		for(View view : shown()) {
			String id = id(view);
			String text = "";
			if(view instanceof TextView) {
				TextView textView = (TextView) view;
				text = textView.getText().length() > 0 ? "\"" + textView.getText() + "\""
						: textView.getHint() != null ? "[" + textView.getHint() + "]" : "";
			}
			if(id != null || !text.isEmpty())
				screen.append("\n  " + (id != null ? id : "-") + " " + view.getClass().getSimpleName() + (text.isEmpty() ? "" : " " + text.replace('\n', ' ')));
		}
		return screen.toString();
	}

	private static void fragments(FragmentManager manager, StringBuilder screen) {
		if(manager.getFragments() == null)
			return;
		for(Fragment fragment : manager.getFragments()) {
			if(fragment != null && fragment.isVisible()) {
				screen.append(" / ").append(fragment.getClass().getSimpleName());
				fragments(fragment.getChildFragmentManager(), screen);
			}
		}
	}
}

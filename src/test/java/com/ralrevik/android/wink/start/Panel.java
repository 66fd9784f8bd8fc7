package com.ralrevik.android.wink.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Switch;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.cyteria.edisonservice.EdisonServiceStandIn;
import com.ralrevik.android.wink.hubagent.HubAgentService;
import com.ralrevik.android.wink.projectone.localcontrol.LocalControlService;

import cloud.Cloud;
import lan.Daemon;
import cloud.Fitbit;

import panel.Panels;

import places.Places;
import weather.Weather;
import web.Web;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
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

	/**
	 * The system's side of the app's widget host: each allocation a new id, and a deleted id no longer
	 * bound to its provider.
	 */
	@Implements(AppWidgetHost.class)
	public static class WidgetHost extends ShadowAppWidgetHost {
		private static int next = 1;
		private static final Map<Integer, AppWidgetHostView> views = new HashMap<Integer, AppWidgetHostView>();
		private static final Map<Integer, RemoteViews> shown = new HashMap<Integer, RemoteViews>(); // the last update of each

		@Implementation
		protected int allocateAppWidgetId() {
			return next++;
		}

		@Implementation
		protected AppWidgetHostView createView(Context context, int id, AppWidgetProviderInfo info) {
			AppWidgetHostView view = super.createView(context, id, info);
			views.put(id, view);
			if(shown.containsKey(id))
				view.updateAppWidget(shown.get(id));
			return view;
		}

		/** The id is unbound; a provider left with none is disabled (APPWIDGET_DISABLED), as the system does. */
		@Implementation
		protected void deleteAppWidgetId(int id) throws Exception {
			Field infos = ShadowAppWidgetManager.class.getDeclaredField("widgetInfos");
			infos.setAccessible(true);
			AppWidgetManager manager = AppWidgetManager.getInstance(getContext());
			AppWidgetProviderInfo info = manager.getAppWidgetInfo(id);
			views.remove(id);
			shown.remove(id);
			if(((Map<?, ?>) infos.get(shadowOf(manager))).remove(id) == null)
				return;
			System.out.println("widget: " + id + " deleted");
			if(info != null && manager.getAppWidgetIds(info.provider).length == 0)
				getContext().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(info.provider));
		}
	}

	/** The system's widget service: what the app gives a provider's widgets reaches the host's views of them. */
	@Implements(AppWidgetManager.class)
	public static class WidgetManager extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews remoteViews) {
			for(int id : getAppWidgetIds(provider))
				updateAppWidget(id, remoteViews);
		}

		@Implementation
		protected void updateAppWidget(int id, RemoteViews remoteViews) {
			WidgetHost.shown.put(id, remoteViews);
			if(WidgetHost.views.containsKey(id))
				WidgetHost.views.get(id).updateAppWidget(remoteViews);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private int startId = 0;
	private int toasts = 0;
	private String last;
	private int reboots = 0;
	private int volume = -1;
	private Activity picker; // the activity waiting for the widget picker's answer
	private Intent picking;

	public final Cloud cloud = new Cloud();
	public final EdisonServiceStandIn edison = new EdisonServiceStandIn(app);
	public final Panels panels = new Panels(cloud);
	public final Daemon lan = new Daemon();
	public final Web web = new Web();
	public final Places places = new Places();
	public final Weather weather = new Weather(places);
	/** The intents the app started outside itself. */
	public final List<Intent> outside = new ArrayList<Intent>();
	public final Fitbit fitbit = new Fitbit(cloud);
	private SystemAccounts accounts;
	private final Browser browser = new Browser();

	/**
	 * What the app keeps for the life of its process, as Class#field: a Panel in a JVM that ran another is a fresh
	 * process, as each start is (they go back to null, false or 0).
	 */
	private static final String[] PROCESS_STATE = {"de.greenrobot.event.EventBus#defaultInstance",
			"com.norrefen.common.intercom.IntercomService#started", "com.norrefen.common.intercom.IntercomService#voiceSender",
			"com.cyteria.edisonservice.EdisonServiceManager#instance", "com.ralrevik.android.wink.util.CrashTracker#crashed",
			"com.ralrevik.android.wink.util.RelayLocationUpdater#locked",
			"com.ralrevik.android.wink.util.P1FragmentWrapperActivity#launched", "com.ralrevik.android.wink.util.AppHelper#picasso",
			"com.ralrevik.android.wink.api.database.ElementCache#instance", "com.ralrevik.android.wink.api.User#sAuthUser",
			"com.ralrevik.android.wink.api.AppCredentials#instance", "com.ralrevik.android.wink.api.ApiClient#cachedBaseUrl",
			"com.ralrevik.android.wink.api.ApiClient#syncClient", "com.ralrevik.android.wink.api.ApiClient#asyncClient",
			"com.ralrevik.android.wink.api.PendingRequestTracker#instance", "com.ralrevik.android.wink.api.WinkRequests#asyncClient",
			"com.ralrevik.android.wink.api.WinkRequests#syncClient", "com.ralrevik.android.wink.api.WinkRequests#authToken",
			"com.ralrevik.android.wink.api.WinkRequests#refreshInProgress", "com.ralrevik.android.wink.api.local.SsdpDiscovery#discoveryThread",
			"com.ralrevik.android.wink.api.APIService#instance", "com.ralrevik.android.wink.hubagent.HubAgentService#started",
			"com.ralrevik.android.wink.hubagent.HubAgentService#apiUrl", "com.ralrevik.android.wink.projectone.TouchDetectionService#mLocked",
			"com.ralrevik.android.wink.projectone.TouchDetectionService#isRunning",
			"com.ralrevik.android.wink.projectone.localcontrol.LocalControlService#isRunning",
			"com.ralrevik.android.wink.projectone.localcontrol.LocalControlService#isConnected",
			"com.ralrevik.android.wink.projectone.ProjectOneApplication#sEdisonService",
			"com.ralrevik.android.wink.projectone.ProjectOneApplication#sEdisonReceiver",
			"com.ralrevik.android.wink.projectone.ProjectOneApplication#mWidgetCleaned",
			"com.ralrevik.android.wink.api.winkmicroapi.geocoder.GeocoderClient#instance",
			"com.ralrevik.android.wink.api.winkmicroapi.concierge.ConciergeClient#instance",
			"com.ralrevik.android.wink.api.winkmicroapi.geppetto.GeppettoClient#instance",
			"com.ralrevik.android.wink.api.winkmicroapi.taxonomer.Taxonomer#instance", "io.fabric.sdk.android.Fabric#singleton"};

	/** Starts the stand-ins, then boots the app as the panel does. */
	public Panel() throws Exception {
		for(String name : PROCESS_STATE) {
			Field field = Class.forName(name.replaceFirst("#.*", "")).getDeclaredField(name.replaceFirst(".*#", ""));
			field.setAccessible(true);
			field.set(null, field.getType() == boolean.class ? (Object) false : null);
		}
		com.ralrevik.android.wink.api.APIService.cache.clear();
		WidgetHost.views.clear();
		WidgetHost.shown.clear();
		try {
			// the network between this panel and the others (each its own machine on a LAN)
			Network.install();
			cloud.start();
			web.host("ip-api.com", places::ipApi);
			web.host("firmware-images.example", cloud::files);
			cloud.host("geocoder.service.example", places::geocoder);
			cloud.host("geocoder-staging.service.example", places::geocoder);
			cloud.host("weather.service.example", weather::handle);
			web.start();
			lan.start();
			AudioStandIn.install(app);
			// the device's folders the code expects on the panel (it makes only /data/edison/scripts itself), and its Bluetooth address
			for(String folder : new String[] {"/data/edison", "/cache/recovery"})
				new File(folder).mkdirs();
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:1A:22:0C:4E:91");
			// the device's own id, which the app sends the cloud
			Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
			shadowOf(app).setComponentNameAndServiceForBindService(
					new ComponentName("com.cyteria.edisonservice", "com.cyteria.edisonservice.EdisonService"), edison);
			installWidgets();
			accounts = new SystemAccounts(app);
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			settle();
		} catch(Exception e) {
			cloud.stop();
			web.stop();
			lan.stop();
			panels.stop();
			throw e;
		}
	}

	/** The app's widget providers (its receivers with widget meta-data), installed as the system lists them. */
	private void installWidgets() throws Exception {
		for(ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(
				new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()), PackageManager.GET_META_DATA)) {
			AppWidgetProviderInfo info = new AppWidgetProviderInfo();
			info.provider = new ComponentName(receiver.activityInfo.packageName, receiver.activityInfo.name);
			XmlResourceParser xml = receiver.activityInfo.loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
			while(xml.next() != XmlResourceParser.START_TAG);
			info.initialLayout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
			shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(info);
		}
	}

	/**
	 * The README's session from an empty panel to the main screen: Wi-Fi, a new account, the terms, provisioning
	 * with a light paired, and onboarding with the top switch on a regular load and the bottom one on that light.
	 */
	public static final String[] SET_UP = {"wifi Home secret", "wait 6", "tap content_layout", "type edit_text secret",
			"tap right_button", "wait 3", "tap signup_button", "type first_name Ada", "type last_name Lovelace",
			"type email ada@example.com", "type email_confirmation ada@example.com", "type edit_text secret12", "tap create",
			"wait 3", "tap positiveButton", "tap bttn_accept", "wait 4", "bulb Lamp", "pair", "wait 22", "tap button", "wait 2",
			"press 1", "wait 2", "tap regular_button", "wait 2", "press 2", "wait 2", "tap smart_button", "wait 2",
			"tap checkbox", "tap button", "wait 2", "tap button", "wait 2", "tap button", "wait 2", "tap button", "wait 3",
			"tap button", "wait 2", "tap button", "wait 2", "tap button", "wait 3"};

	/** Runs the command lines in turn. */
	public Panel run(String... lines) throws Exception {
		for(String line : lines)
			run(line);
		return this;
	}

	/** The panel powers off: its agent and local-control links end as they do when stopped, then the app goes. */
	public void stop() throws Exception {
		try {
			if(services.containsKey(HubAgentService.class.getName()))
				HubAgentService.stop(app);
			if(services.containsKey(LocalControlService.class.getName()))
				LocalControlService.stop(app);
			settle();
			for(int i = activities.size() - 1; i >= 0; i--)
				activities.get(i).pause().stop().destroy();
			for(ServiceController<? extends Service> service : services.values())
				service.destroy();
		} finally {
			cloud.stop();
			web.stop();
			lan.stop();
			panels.stop();
		}
	}

	/** Runs one command line of the start's, then what the app started. */
	public Panel run(String line) throws Exception {
		String[] words = line.trim().split("\\s+", 3);
		if(!words[0].isEmpty())
			command(words);
		settle();
		return this;
	}

	private void command(String[] words) throws Exception {
		switch(words[0]) {
		case "tap": tap(words.length > 2 ? view(words[1], Integer.parseInt(words[2])) : view(words[1])); break;
		case "longtap": view(words[1]).performLongClick(); break;
		case "type": ((EditText) view(words[1])).setText(words.length > 2 ? words[2] : ""); break;
		case "back": top().onBackPressed(); break;
		case "wait":
			// the main looper's clock and the background threads' real time move on together
			long minute = System.currentTimeMillis() / 60000;
			for(long ms = (long) (Double.parseDouble(words[1]) * 1000); ms > 0; ms -= 100) {
				Thread.sleep(Math.min(ms, 100));
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(ms, 100)));
				// the system's tick at each new minute
				if(System.currentTimeMillis() / 60000 != minute) {
					minute = System.currentTimeMillis() / 60000;
					app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
				}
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
		case "panel":
			if(words.length == 2)
				panels.add(words[1]);
			else if(words[2].startsWith("light "))
				panels.light(words[1], words[2].substring(6));
			else if(words[2].equals("gone"))
				panels.gone(words[1]);
			break;
		case "talk": panels.talk(words[1], Double.parseDouble(words[2].replaceFirst(" .*", "")), words[2].endsWith(" cut")); break;
		case "hold": touch(view(words[1]), MotionEvent.ACTION_DOWN); break;
		case "release": touch(view(words[1]), MotionEvent.ACTION_UP); break;
		case "touch": finger(false, centre(words.length > 2 ? view(words[1], Integer.parseInt(words[2])) : view(words[1]), 0)); break;
		case "scroll": scroll(view(words[1])); break;
		case "slide": ((android.widget.SeekBar) view(words[1])).setProgress(Integer.parseInt(words[2])); break;
		case "pick": pick(words[1]); break;
		case "cloud": if(!cloud.command(words.length > 2 ? words[1] + " " + words[2] : words.length > 1 ? words[1] : "")) usage(); break;
		case "lan": lan(words.length > 2 ? (words[1] + " " + words[2]).split("\\s+") : words.length > 1 ? new String[] {words[1]} : new String[] {""}); break;
		case "network": WifiStandIn.connected("on".equals(words.length > 1 ? words[1] : "")); break;
		case "location": System.out.println(places.locate(words.length > 2 ? words[1] + " " + words[2] : words[1])); break;
		case "weather": System.out.println(weather.set(words[1], words.length > 2 ? words[2] : null)); break;
		case "drag": if(words[2].matches("\\d+\\s+\\d+")) drag(view(words[1]), words[2].split("\\s+")); else drag(view(words[1]), view(words[2])); break;
		case "done": ((TextView) view(words[1])).onEditorAction(EditorInfo.IME_ACTION_DONE); break;
		case "swipe": swipe(view(words[1]), words[2].equals("up")); break;
		case "widget-removed":
			app.sendBroadcast(new Intent("com.norrefen.widget.intent.remove").putExtra("package_name", words[1]));
			break;
		case "fitbit": fitbit.account(words[1], words[2]); break;
		case "account": if(words[1].equals("add")) accounts.add(words[2]); break;
		case "web": browser.web(webView(), words.length > 1 ? words[1] + (words.length > 2 ? " " + words[2] : "") : null); break;
		default:
			usage();
		}
	}

	private static void usage() {
		System.out.println("! commands: tap ID, longtap ID, type ID TEXT, back, wait SECONDS, shot FILE.png, "
				+ "press BUTTON, proximity, temperature VALUE, humidity VALUE, wifi SSID [PASSWORD], bulb NAME, pair, "
				+ "cloud set DEVICE [ATTRIBUTE VALUE]..., cloud delete DEVICE, cloud group add NAME|attach GROUP DEVICE|set GROUP ATTRIBUTE VALUE|delete GROUP, "
				+ "cloud lan id LOCAL REMOTE|token ID VALUE|command ARGUMENTS, cloud expire, cloud drop, cloud scene BUTTON, "
				+ "cloud revoke, cloud scene NAME DEVICE on|off, cloud update FILE, cloud script FILE, "
				+ "lan set DEVICE [ATTRIBUTE VALUE]..., lan stop, lan start, network off|on, "
				+ "panel NAME, talk NAME SECONDS [cut], hold ID, release ID, touch ID [N], scroll ID, slide ID VALUE, pick N|cancel, "
				+ "location PLACE|off, weather CITY TEMP ICON SUMMARY, drag ID FROM TO, swipe ID up|down, widget-removed PACKAGE, "
				+ "panel NAME light LIGHT|gone, fitbit EMAIL PASSWORD, account add TYPE, web [WORDS], cloud revoke [users|hubs], "
				+ "done ID, drag ID TARGET, quit");
	}

	/** A phone on the LAN (lan set), or the daemon stopped and started again. */
	private void lan(String[] words) throws Exception {
		if(words[0].equals("stop"))
			lan.stop();
		else if(words[0].equals("start"))
			lan.start();
		else if(words[0].equals("set") && words.length >= 2 && words.length % 2 == 0) {
			Map<Long, String> attributes = new java.util.LinkedHashMap<Long, String>();
			for(int i = 2; i < words.length; i += 2)
				attributes.put(Long.parseLong(words[i]), words[i + 1]);
			if(!lan.setDeviceAttributes(Long.parseLong(words[1]), attributes))
				System.out.println("! lan: no panel connected");
		} else
			usage();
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
		if(name == null && widgetSystem(intent))
			return;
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

	/**
	 * The system's screens a widget host starts for result: the picker lists the installed providers and waits
	 * for `pick`; bind (the person allows it) and configure answer at once.
	 */
	private boolean widgetSystem(Intent intent) {
		String action = String.valueOf(intent.getAction());
		int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		if(action.equals(AppWidgetManager.ACTION_APPWIDGET_PICK)) {
			picker = top();
			picking = intent;
			System.out.println("widget picker:");
			List<AppWidgetProviderInfo> providers = manager.getInstalledProviders();
			for(int i = 0; i < providers.size(); i++)
				System.out.println("  " + (i + 1) + " " + providers.get(i).provider.getClassName());
		} else if(action.equals(AppWidgetManager.ACTION_APPWIDGET_BIND)) {
			ComponentName provider = intent.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER);
			bind(id, provider);
			shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		} else if(action.equals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)) {
			System.out.println("widget: " + id + " configured");
			shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		} else {
			return false;
		}
		return true;
	}

	/** The person's choice in the widget picker: the Nth provider listed (bound to the id), or cancel. */
	private void pick(String which) {
		if(picking == null)
			throw new IllegalStateException("no widget picker shown");
		int id = picking.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		Intent result = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		if(which.equals("cancel")) {
			shadowOf(picker).receiveResult(picking, Activity.RESULT_CANCELED, result);
		} else {
			bind(id, AppWidgetManager.getInstance(app).getInstalledProviders().get(Integer.parseInt(which) - 1).provider);
			shadowOf(picker).receiveResult(picking, Activity.RESULT_OK, result);
		}
		picking = null;
	}

	/** The id is bound to the provider, which the system then asks for its widget (APPWIDGET_UPDATE). */
	private void bind(int id, ComponentName provider) {
		shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, provider);
		System.out.println("widget: " + id + " bound to " + provider.getClassName());
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
	}

	/**
	 * A finger holds the view (or the first holder of it that takes a long press) and drops it on the target: the
	 * system's drag and drop, its start and end told to the window's views and the drop to the target.
	 */
	private static void drag(View view, View target) {
		while(!view.isLongClickable() && view.getParent() instanceof View)
			view = (View) view.getParent();
		view.performLongClick();
		View root = view.getRootView();
		root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setLocalState(view).build());
		boolean dropped = target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(view).build());
		root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).setLocalState(view).setResult(dropped).build());
	}

	/** A finger's swipe up: the list or scroll view moves on by its height. */
	private static void scroll(View view) {
		if(view instanceof AbsListView)
			((AbsListView) view).scrollListBy(view.getHeight());
		else
			view.scrollBy(0, view.getHeight());
	}

	/** A tap on a list row goes to the list, as a finger's would; any other to the view. */
	private static void tap(View view) {
		if(!view.isEnabled())
			throw new IllegalStateException("not enabled: " + id(view));
		// a switch flips itself
		for(View row = view; !view.hasOnClickListeners() && !(view instanceof Switch) && row.getParent() instanceof View; row = (View) row.getParent()) {
			if(row.getParent() instanceof AdapterView && row.hasOnClickListeners()) { // a row that takes its own clicks
				row.performClick();
				return;
			}
			if(row.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) row.getParent();
				int position = list.getPositionForView(row);
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		view.performClick();
	}

	/** A finger goes down on (or up from) the middle of the view. */
	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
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

	/** The top window's web view (Robolectric lays it out with no height, so it is not among the views shown). */
	private android.webkit.WebView webView() {
		List<View> views = new ArrayList<View>();
		for(View view = windows().get(0); view != null; view = views.isEmpty() ? null : views.remove(0)) {
			if(view instanceof android.webkit.WebView)
				return (android.webkit.WebView) view;
			for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
				views.add(((ViewGroup) view).getChildAt(i));
		}
		throw new IllegalArgumentException("no web view");
	}

	public Activity top() {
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
		// the system's side: reboots the app asks PowerManager for, the music volume it sets
		PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		for(; reboots < shadowOf(power).getTimesRebooted(); reboots++)
			System.out.println("power: reboot (" + shadowOf(power).getRebootReasons().get(reboots) + ")");
		int music = ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
		if(volume != -1 && music != volume)
			System.out.println("audio: music volume " + music);
		volume = music;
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

/*
 * Collects location-related data for a subclass. f() fills the arrays v and A and the text z from
 * the helpers h, s and i, with each part gated by an a.c check on one B entry, and then calls the
 * abstract d(). e() starts one round of requests through the handler l, and g() tears the round
 * down. When f() has called setWifiEnabled(true) and registered the receiver n, the e.java
 * receiver finishes the collection and calls d() instead. Calls go f(), then e() while p is 1,
 * then g(); y blocks a second f() until g() has run.
 */
package cn.jpush.android.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.telephony.CellLocation;
import android.widget.Toast;

import cn.jpush.android.util.aa;

import java.util.Date;

import org.json.JSONArray;

public abstract class d {
	private static final String[] B;
	/**
	 * When true, access$6100 shows its message as a toast.
	 */
	static boolean f = false;
	public static int b = 15 * 1000;
	/**
	 * Read in e() before setWifiEnabled(true) is tried; when false, e() posts message 5 after 8000
	 * ms instead.
	 */
	public static boolean c = true;
	Context j;
	b h;
	/**
	 * Round state: e() acts only at 1 and moves it to 2, the receiver acts only at 2, access$4400
	 * sets 3, and g() resets any positive value to 0.
	 */
	int p;
	int g;
	boolean m;
	int[] k;
	protected boolean d;
	private JSONArray v;
	JSONArray A;
	private g i;
	/**
	 * Receives messages 1 and 5; it must be assigned before e() or the receiver uses it, and g()
	 * sets it to null.
	 */
	f l;
	public String a_3;
	private int t;
	private String z;
	/**
	 * Result of s.a() taken in f(); while false, g() calls setWifiEnabled(false) on s.b().
	 */
	private boolean w;
	j s;
	boolean r;
	/**
	 * Time at which e() tried to enable Wi-Fi; the receiver compares it with the current time to
	 * choose between a 4000 ms delay and an immediate message 5.
	 */
	long o;
	private boolean e = false;
	/**
	 * Set once f() has registered n and requested setWifiEnabled(true); f() then leaves the call
	 * to d() to the receiver.
	 */
	private boolean q = false;
	private final Date u = new Date();
	boolean x = false;
	private boolean y = false;
	final BroadcastReceiver n = new e(this, (byte) 0);

	static {
		// decode the obfuscated string table
		String[] encoded = { "", "", "", "", "", "", "" };
		String[] decoded = new String[7];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			int pos = 0;
			do {
				int key;
				switch (pos % 5) {
				case 0:
					key = 67;
					break;
				case 1:
					key = 90;
					break;
				case 2:
					key = 4;
					break;
				case 3:
					key = 19;
					break;
				default:
					key = 54;
					break;
				}
				chars[pos] = (char) (key ^ chars[pos]);
				pos++;
			} while (pos < chars.length);
			decoded[index] = new String(chars).intern();
		}
		B = decoded;
	}

	private d(Context context) {
		// j keeps the application context, while h, s and i are built from the context as passed.
		j = context.getApplicationContext();
		h = new b(context);
		s = new j(context);
		i = new g(context);
	}

	private d(Context context, String appKey) {
		this(context);
		// A null or empty key falls back to B[6].
		if ((appKey != null) && (!"".equals(appKey))) {
			a_3 = appKey;
		} else {
			a_3 = B[6];
		}
	}

	private d(Context context, String appKey,
			boolean throwIfNoPermission) {
		this(context, appKey);
		x = throwIfNoPermission;
	}

	public d(Context context, String appKey,
			boolean throwIfNoPermission, boolean forceWifiScan) {
		this(context, appKey, throwIfNoPermission);
		e = forceWifiScan;
	}

	/**
	 * The value argument is ignored; p always becomes 3.
	 */
	static int access$4400(d provider, int value) {
		provider.p = 3;
		return 3;
	}

	// shows a debug toast when debugging is switched on
	static void access$6100(d provider, Object message) {
		// With debugging on, a null message throws at toString() before any toast is built;
		// duration 0 is the short toast length.
		if (f) {
			message.toString();
			aa.b();
			String text = String.valueOf(message);
			Toast.makeText(provider.j, text, 0).show();
		}
	}

	public static boolean a(Context context) {
		// True only when all four checks pass; && stops at the first failing one.
		return cn.jpush.android.util.a.c(context, B[2])
				&& cn.jpush.android.util.a.c(context, B[1])
				&& cn.jpush.android.util.a.c(context, B[3])
				&& cn.jpush.android.util.a.c(context, B[0]);
	}

	static boolean access$6200(d provider, boolean value) {
		provider.m = false;
		return false;
	}

	public final String a() {
		String locationText = i.d();

		if (locationText == null) {
			locationText = "";
		}

		return locationText;
	}

	public final void a(JSONArray array) {
		v = array;
	}

	public final JSONArray b() {
		if (!cn.jpush.android.util.a.c(j, B[2])) {
			return null;
		}

		// Prefers h.b() while h.e() holds, otherwise the array stored by f() or a(JSONArray).
		return h.e() ? h.b() : v;
	}

	public final void b(JSONArray array) {
		A = array;
	}

	public final JSONArray c() {
		if (A != null) {
			return A;
		}

		return null;
	}

	public abstract void d();

	public final void e() {
		// Acts only when p is 1 and moves p to 2, so a second call in the same round does nothing.
		if (p == 1) {
			CellLocation.requestLocationUpdate();
			p = 2;
			l.sendEmptyMessage(1);

			if (s.b().isWifiEnabled()) {
				s.b().startScan();
				r = false;
			} else {
				// Without the e flag, message 5 goes out at once; with it, r records that
				// setWifiEnabled(true) succeeded, so the receiver watches for the state change,
				// and a refusal or a false c posts message 5 after 8000 ms.
				if (!e) {
					l.sendEmptyMessageDelayed(5, 0L);
				} else {
					o = System.currentTimeMillis();

					if (c && s.b().setWifiEnabled(true)) {
						r = true;
					} else {
						l.sendEmptyMessageDelayed(5, 8000L);
					}
				}
			}
		}
	}

	public final void f() {
		if (!y) {
			// Setting y first makes this the only collection until g() clears it.
			y = true;
			e = false;
			x = false;

			if (!cn.jpush.android.util.a.c(j, B[2])) {
				aa.e();
				v = null;
			} else {
				v = h.c();
			}

			if (!cn.jpush.android.util.a.c(j, B[1])) {
				aa.e();
				A = null;
			} else {
				// w records s.a() before anything here changes, so g() knows whether to call
				// setWifiEnabled(false).
				w = s.a();

				if (!s.a()) {
					if (!e) {
						A = null;
					} else if (!cn.jpush.android.util.a.c(j, B[3])) {
						aa.e();
						A = null;
					} else if (!x) {
						j.registerReceiver(n, new IntentFilter(B[5]));
						j.registerReceiver(n, new IntentFilter(B[4]));
						s.b().setWifiEnabled(true);
						q = true;
					}
				} else {
					// When s.a() is false, A stays null unless the enabling branch registers n,
					// whose handler later fills A from s.c().
					A = s.c();
				}
			}

			if (!cn.jpush.android.util.a.c(j, B[0])) {
				aa.e();
				z = "";
			} else {
				if (i.a()) {
					i.b();
					if ("" != i.d() && i.d() != null
							&& System.currentTimeMillis() - i.e() < 30000L) {
						t = 0;
						z = i.d();
					}
				} else {
					z = "";
				}
			}

			// When q is set, the receiver calls d() once scan results arrive or its time limit
			// passes.
			if (!q && !x) {
				d();
			}

		}
	}

	public final void g() {
		y = false;
		if (cn.jpush.android.util.a.c(j, B[0])) {
			if (i.a()) {
				i.c();
			}
		}

		// Runs only when s.a() was false during f().
		if (!w && cn.jpush.android.util.a.c(j, B[3])) {
			s.b().setWifiEnabled(false);
		}

		// Unregistering n, dropping l and resetting p need a positive p and all four checks to
		// pass.
		if (p > 0 && a(j)) {
			j.unregisterReceiver(n);
			l = null;
			p = 0;
			if (!w) {
				d = false;
				s.b().setWifiEnabled(false);
			}
		}

	}
}

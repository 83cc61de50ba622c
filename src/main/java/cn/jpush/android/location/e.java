/*
 * Broadcast receiver owned by a d provider, registered by f() for two intent filters. When d.x is
 * set and all four checks pass, it only acts during a round (p == 2): it reposts the handler's
 * message 5 or, after Wi-Fi enabling was requested, sets the d flag and clears m. Otherwise, on an
 * extra value of 3, it starts a scan and waits for results. It then stores s.c() into A,
 * unregisters itself and calls d().
 */
package cn.jpush.android.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;

import cn.jpush.android.util.aa;

import java.util.List;

final class e extends BroadcastReceiver {

	private e(d locationProvider) {
		this.a = locationProvider;
	}

	/**
	 * d creates its receiver through this constructor; the byte is ignored and only sets it apart
	 * from the private one.
	 */
	e(d locationProvider, byte marker) {
		this(locationProvider);
	}
	
	final d a;

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (a.x && d.a(a.j)) {
			if (a.p == 0x2) {
				String intentAction = intent.getAction();
				if (z[2].equals(intentAction)) {
					a.l.removeMessages(0x5);
					long curTime = System.currentTimeMillis();
					long scanInterval = curTime - a.o;
					// Example: with a.o set 6000 ms ago the message waits 4000 ms; with a.o set
					// 1500 ms ago it is sent at once.
					if (scanInterval > 4000L) {
					    a.l.sendEmptyMessageDelayed(0x5, 4000L);
					} else { 
						a.l.sendEmptyMessage(0x5);
					}
				} else {
					if (a.r) {
						String intentAction2 = intent.getAction();
						if (z[1].equals(intentAction2) && 
								intent.getIntExtra(z[0], 0x4) == 0x2) {
							a.d = true;
							d.access$6200(a, false);
							aa.b();
						}
					}
				}
			}
			
		} else if (intent.getIntExtra(z[0], 0x4) == 3) {
			boolean scanResult = a.s.b().startScan();
			long curTime = System.currentTimeMillis();
			List<ScanResult> scanResults = null;

			// poll for scan results for up to ten seconds
			do {
				try {
					if ((!scanResult) || (intent.getIntExtra(z[0], 4) != 3))  {
						return;
					}
					scanResults = a.s.b().getScanResults();

					// A null or empty list keeps the loop going; the list itself is not stored, A
					// comes from s.c() instead.
					if ((scanResults != null) && (scanResults.size() != 0)) {
						break;
					}
					if ((System.currentTimeMillis() - curTime) > 10000L) {
						a.A = a.s.c();
						// One unregisterReceiver call removes both filters registered in f().
						a.j.unregisterReceiver(a.n);
						if (!a.x) {
							a.d();
						}
						return;
					}
				} catch (Exception exception) {
					// An exception logs and returns without unregistering or calling d().
					aa.i();
					return;
				}
			} while (true);
			a.A = a.s.c();
			a.j.unregisterReceiver(a.n);
			if (!a.x) {
				a.d();
			}
		}
	}

	private static final String[] z;

	static {
		// decode the obfuscated string table
		String[] encoded = { "", "", "" };
		String[] decoded = new String[3];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			int pos = 0;
			do {
				int key;
				switch (pos % 5) {
				case 0:
					key = 32;
					break;
				case 1:
					key = 67;
					break;
				case 2:
					key = 86;
					break;
				case 3:
					key = 53;
					break;
				default:
					key = 8;
					break;
				}
				chars[pos] = (char) (key ^ chars[pos]);
				pos++;
			} while (pos < chars.length);
			decoded[index] = new String(chars).intern();
		}
		z = decoded;
	}
}

/* Stand-in of the valvadex agent (the host, not available here): its settings, read from the file that the
 * system property valvadex.config names, if any, then from the system properties. reload() is the
 * host's call on a change: it reads them again, refreshes ConfTrace and ConfMTrace and runs the
 * ConfObserver observers.
 */
package valvadex.agent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.lang.conf.ConfObserver;

public class Configure {
	private static final Configure instance = new Configure();
	private volatile Properties props = load();

	public static Configure getInstance() {
		return instance;
	}

	public String getValue(String key, String def) {
		String v = props.getProperty(key);
		return v == null ? def : v.trim();
	}

	public boolean getBoolean(String key, boolean def) {
		String v = getValue(key, null);
		return v == null ? def : Boolean.parseBoolean(v);
	}

	public int getInt(String key, int def) {
		try {
			return Integer.parseInt(getValue(key, String.valueOf(def)));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public synchronized void reload() {
		props = load();
		ConfTrace.apply(this);
		ConfMTrace.apply(this);
		ConfObserver.run();
	}

	private static Properties load() {
		Properties p = new Properties();
		String file = System.getProperty("valvadex.config");
		if (file != null) {
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			} catch (IOException e) {
				Logger.println("Configure", e);
			}
		}
		p.putAll(System.getProperties());
		return p;
	}
}

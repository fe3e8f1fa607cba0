package example;

import com.prosyst.util.threadpool.ThreadPoolManager;
import com.prosyst.util.threadpool.ThreadPoolManagerImpl;
import com.prosyst.util.timer.Timer;
import com.prosyst.util.timer.TimerImpl;
import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.philipshue.PhilipsHueBridge;
import com.zennotec.cp.app.philipshue.PhilipsHueBridgeApp;
import com.zennotec.cp.app.philipshue.PhilipsHueLightBulb;
import com.zennotec.cp.app.philipshue.SearchResultHandler;
import com.zennotec.cp.impl.app.philipshue.Activator;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPColor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * Stand-in for the gateway that loads this bundle: starts an embedded Felix framework, the
 * timer and thread pool services, the bundle and its application service with the
 * configuration of a JSON file, then reads typed lines standing in for the bus and the
 * configuration page:
 * <pre>
 * &lt;datapoint id&gt; &lt;value&gt;    a telegram: true/false, a number, r,g,b or a name
 * bridges                   the configured bridges and their bulbs
 * search                    a manual bridge search
 * overwrite &lt;i&gt; &lt;j&gt;         points configured bridge i at found bridge j
 * quit                      stops the service, the bundle and the framework
 * </pre>
 */
public class Gateway {

	private Felix framework;
	private BundleContext bc;
	private Activator activator = new Activator();
	private ApplicationService service;
	private PhilipsHueBridge[] found = new PhilipsHueBridge[0];

	public Gateway(File config) throws Exception {
		Map properties = new HashMap();
		properties.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		framework = new Felix(properties);
		framework.start();
		bc = framework.getBundleContext();
		bc.registerService(Timer.class.getName(), new TimerImpl(), null);
		bc.registerService(ThreadPoolManager.class.getName(), new ThreadPoolManagerImpl(), null);
		activator.start(bc);
		ApplicationFactory factory = (ApplicationFactory) bc.getService(
				bc.getServiceReference(ApplicationFactory.class.getName()));
		String type = factory.getApplicationTypes()[0];
		System.out.println("application " + type + ", instance type " + factory.getInstanceType(type));
		service = factory.createApplicationService(type, 1);
		service.setConfiguration(ConfigNode.load(config));
	}

	public ApplicationService getService() {
		return service;
	}

	public Activator getActivator() {
		return activator;
	}

	/**
	 * @return false for quit
	 */
	public boolean execute(String line) throws Exception {
		String[] words = line.trim().split("\\s+");
		PhilipsHueBridgeApp app = (PhilipsHueBridgeApp) service;
		if (words[0].equals("quit")) {
			return false;
		} else if (words[0].equals("bridges")) {
			print(app.getConfiguredBridges(), true);
		} else if (words[0].equals("search")) {
			app.performManualBridgeSearch(new SearchResultHandler() {
				public void searchResult(PhilipsHueBridge[] foundBridges) {
					found = foundBridges;
					print(foundBridges, false);
				}
			});
		} else if (words[0].equals("overwrite") && words.length == 3) {
			app.overwriteBridge(app.getConfiguredBridges()[Integer.parseInt(words[1])],
					found[Integer.parseInt(words[2])]);
		} else if (words.length == 2 && words[0].matches("\\d+")) {
			service.handleRequest(Integer.parseInt(words[0]), parseValue(words[1]));
		} else if (words[0].length() > 0) {
			System.out.println("unknown command: " + line);
		}
		return true;
	}

	private static Object parseValue(String value) {
		if (value.equals("true") || value.equals("false")) {
			return Boolean.valueOf(value);
		}
		if (value.matches("\\d+")) {
			return Integer.valueOf(value);
		}
		if (value.matches("\\d+,\\d+,\\d+")) {
			String[] rgb = value.split(",");
			return new DPColor(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
		}
		return value;
	}

	private static void print(PhilipsHueBridge[] bridges, boolean withBulbs) {
		for (int i = 0; i < bridges.length; i++) {
			System.out.println(i + " " + bridges[i].getName() + " " + bridges[i].getIPAddress());
			PhilipsHueLightBulb[] bulbs = withBulbs ? bridges[i].getAssociatedLightBulbs() : new PhilipsHueLightBulb[0];
			for (int j = 0; j < bulbs.length; j++) {
				System.out.println("\t" + bulbs[j].getId() + " " + bulbs[j].getName());
			}
		}
	}

	public void stop() throws Exception {
		service.stopApp();
		activator.stop(bc);
		framework.stop();
		framework.waitForStop(5000);
	}

	public static void main(String[] args) throws Exception {
		Gateway gateway = new Gateway(new File(args[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			try {
				if (!gateway.execute(line)) {
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		gateway.stop();
	}
}

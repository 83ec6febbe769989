/*
 * Builds and caches one configuration client per properties resource on the classpath. The first
 * call for a path loads the file through the context class loader, copies its settings into a new
 * ConfCenterClientImpl, runs init and setup, and only then stores it; later calls return the
 * cached instance.
 */
package com.ixtavan.ether.impl;

import com.ixtavan.ether.api.IConfCenterClient;
import com.ixtavan.ether.confparser.RetrieverChooser;
import com.ixtavan.ether.dto.AppModel;
import com.ixtavan.ether.util.SystemPropertiesUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ConfCenterClientFactory {
	static Map<String, IConfCenterClient> inst = new ConcurrentHashMap<String, IConfCenterClient>();

	public static IConfCenterClient getConfCenterClient(
			String propFile) {
		// Double-checked: the unlocked check keeps the common path lock-free, and the second check
		// under the class lock stops two threads building clients for the same path.
		if (!inst.containsKey(propFile)){
			synchronized (ConfCenterClientFactory.class) {
				if (!inst.containsKey(propFile)) {
					ClassLoader cl = Thread.currentThread()
							.getContextClassLoader();

					Properties p = new Properties();

					// The stream is closed once read.
					try (InputStream propIn = cl
							.getResourceAsStream(propFile)) {
						p.load(propIn);
					} catch (Throwable e) {
						// A missing resource gives a null stream, so load throws and the failure
						// surfaces as an Error rather than an exception.
						throw new Error(e);
					}

					ConfCenterClientImpl new_inst = new ConfCenterClientImpl();

					RetrieverChooser chooser = new RetrieverChooser(p);

					// set property into newinst 

					new_inst.setChooser(chooser);

					// A missing or non-numeric timeout makes parseInt throw NumberFormatException,
					// and nothing is cached.
					new_inst.setConnectTimeOut(Integer.parseInt(p
							.getProperty("connect.timeout")));

					new_inst.setSessionTimeOut(Integer.parseInt(p
							.getProperty("session.timeout")));

					new_inst.setConnStr(p.getProperty("zookeeper.servers"));

					new_inst.setPrefix(p.getProperty("prefix"));

					new_inst.setAppname(p.getProperty("appname"));

					new_inst.setInstanceName(p.getProperty("instance"));

					new_inst.setType(p.getProperty("type"));
					
					new_inst.setKeyType(p.getProperty("keytype"));

					List<AppModel> lst = new ArrayList<AppModel>();

					// Format is name:instance:type entries joined by ';'; entries with fewer than
					// three parts are skipped, so "svc:prod:online;bad" yields one model.
					String app = p.getProperty("app.chain");
					if (app != null) {
						String[] units = app.split(";");
						for (String unit : units) {
							String[] inner = unit.split(":");
							if (inner.length >= 3) {
								AppModel innerModel = new AppModel();
								innerModel.setAppName(inner[0]);
								innerModel.setInstance(inner[1]);
								innerModel.setType(inner[2]);
								lst.add(innerModel);
							}
						}
						new_inst.setAppChain(lst);
					}

					new_inst.setLocalCacheDir(SystemPropertiesUtils.replaceProperty(p.getProperty("l3cache.dir")));
					
					new_inst.setWarnWhenUsingDefault(Boolean.parseBoolean(p.getProperty("warn.when.using.default",
							"false")));

					//set complete
					new_inst.init();
					// Storing only after init and setup means threads that see the key never get a
					// half-built client; if either throws, the next call retries.
					new_inst.setup();

					inst.put(propFile, new_inst);
				}
			}
		}
		return inst.get(propFile);
	}

}

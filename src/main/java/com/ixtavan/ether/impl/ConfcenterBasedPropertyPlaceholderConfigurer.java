/*
 * Spring placeholder configurer whose values come from the configuration center. For each entry of
 * props it fetches the named file's contents through the client built for the confcenter resource,
 * parses them as XML or plain properties, and hands the merged set to Spring's placeholder
 * processing.
 */
package com.ixtavan.ether.impl;

import com.ixtavan.ether.api.IConfCenterClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class ConfcenterBasedPropertyPlaceholderConfigurer extends
		PropertyPlaceholderConfigurer {
	private IConfCenterClient confCenterClient;

	private String confcenter;
	
	private Map<String, String> props;
	
	private static final String XML_FILE_EXTENSION = ".xml";

	@Override
	public void postProcessBeanFactory(
			ConfigurableListableBeanFactory beanFactory) throws BeansException {
		confCenterClient = ConfCenterClientFactory.getConfCenterClient(confcenter);

		Properties properties = new Properties(); 
		
		for (String prop : props.keySet()) {
			String[] ps = confCenterClient.getConfFileAllForPlaceHolder(props.get(prop));
			// Walks the returned contents from last to first, so entries at lower indexes are
			// merged later and win on duplicate keys; blank entries are skipped.
			for (int i = ps.length - 1; i >= 0; i--) {
				if (ps[i] == null || "".equals(ps[i].trim())) {
					continue;
				}
				
				Properties tmp = new Properties();
				InputStream is = new ByteArrayInputStream(ps[i].getBytes(StandardCharsets.UTF_8));
				try {
				    // The parser is picked by the configured file name: names ending in .xml use
				    // the XML properties format, all others the plain key=value format.
				    if (props.get(prop).endsWith(XML_FILE_EXTENSION)) {
				    	tmp.loadFromXML(is);	
				    } else {
				    	tmp.load(new StringReader(ps[i]));
				    }
				}catch (IOException e) {
					e.printStackTrace();
				}finally {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				for (Object key : tmp.keySet()) {
					// Each key is stored twice: qualified as prop:key, e.g. "db:url", and bare,
					// where the props entry processed last overrides earlier ones.
					properties.put(prop + ":" + key, tmp.get(key));
				}
				properties.putAll(tmp);
			}
		}
		processProperties(beanFactory, properties);
	}

	public String getConfcenter() {
		return confcenter;
	}

	public void setConfcenter(String confcenter) {
		this.confcenter = confcenter;
	}
	
	public Map<String, String> getProps() {
		return props;
	}

	public void setProps(Map<String, String> props) {
		this.props = props;
	}
}

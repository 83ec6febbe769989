/*
 * Checks that the Spring placeholder configurer fills bean constructor arguments from the chain's
 * config files. "${alias:key}" looks up the key in the file that the props map gives for the
 * alias, and a plain "${key}" is searched across the chain's files.
 */
package com.ixtavan.ether;

import static org.junit.Assert.assertEquals;

import com.ixtavan.ether.impl.ConfcenterBasedPropertyPlaceholderConfigurer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

public class PlaceholderConfigurerTest {

	@Test
	public void resolvesAliasedAndPlainKeysFromTheChainsFiles() throws Exception {
		ZkTestSupport.shopTree();
		DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
		beans.registerBeanDefinition("url", BeanDefinitionBuilder.genericBeanDefinition(String.class)
				.addConstructorArgValue("${db:url}").getBeanDefinition());
		// owner exists only in common's db.properties, so a plain key must reach beyond the first
		// app.
		beans.registerBeanDefinition("owner", BeanDefinitionBuilder.genericBeanDefinition(String.class)
				.addConstructorArgValue("${owner}").getBeanDefinition());
		beans.registerBeanDefinition("city", BeanDefinitionBuilder.genericBeanDefinition(String.class)
				.addConstructorArgValue("${db:city}").getBeanDefinition());
		beans.registerBeanDefinition("user", BeanDefinitionBuilder.genericBeanDefinition(String.class)
				.addConstructorArgValue("${ds:user}").getBeanDefinition());
		ConfcenterBasedPropertyPlaceholderConfigurer configurer = new ConfcenterBasedPropertyPlaceholderConfigurer();
		configurer.setConfcenter("ether.properties");
		Map<String, String> props = new HashMap<String, String>();
		props.put("db", "db.properties");
		props.put("ds", "ds.xml");
		configurer.setProps(props);
		// Placeholders are resolved in the bean definitions here, before getBean creates the
		// strings.
		configurer.postProcessBeanFactory(beans);
		// shop's db.properties comes first in the chain and wins over common's
		assertEquals("jdbc:base", beans.getBean("url"));
		assertEquals("common", beans.getBean("owner"));
		assertEquals("Zürich", beans.getBean("city"));
		// ds.xml is read as an XML properties file, by its name
		assertEquals("Jürgen", beans.getBean("user"));
	}
}

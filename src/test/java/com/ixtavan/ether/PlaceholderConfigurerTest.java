package com.ixtavan.ether;

import static org.junit.Assert.assertEquals;

import com.ixtavan.ether.impl.ConfcenterBasedPropertyPlaceholderConfigurer;

import java.util.Collections;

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
		beans.registerBeanDefinition("owner", BeanDefinitionBuilder.genericBeanDefinition(String.class)
				.addConstructorArgValue("${owner}").getBeanDefinition());
		ConfcenterBasedPropertyPlaceholderConfigurer configurer = new ConfcenterBasedPropertyPlaceholderConfigurer();
		configurer.setConfcenter("ether.properties");
		configurer.setProps(Collections.singletonMap("db", "db.properties"));
		configurer.postProcessBeanFactory(beans);
		// shop's db.properties comes first in the chain and wins over common's
		assertEquals("jdbc:base", beans.getBean("url"));
		assertEquals("common", beans.getBean("owner"));
	}
}

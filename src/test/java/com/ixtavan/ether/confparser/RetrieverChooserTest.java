/*
 * Checks how RetrieverChooser picks a parser from name lists, how id lists are split into lines,
 * and that keyed lookups keep non-ASCII text and refuse missing keys.
 */
package com.ixtavan.ether.confparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ixtavan.ether.exception.NonExistsKeyException;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

public class RetrieverChooserTest {

	@Test
	public void nameListsBeatExtensionsAndPropertiesBeatTheOtherLists() {
		Properties p = new Properties();
		// This list has blanks and empty items. both.cfg is in both lists, and properties wins.
		p.setProperty("properties.names", " both.cfg, ,");
		p.setProperty("yaml.names", "both.cfg,list.ids");
		RetrieverChooser chooser = new RetrieverChooser(p);
		assertEquals(PropertiesConfRetriever.class, chooser.getRetriever("both.cfg").getClass());
		// list.ids is in yaml.names, which beats its .ids extension.
		assertEquals(YAMLConfRetriever.class, chooser.getRetriever("list.ids").getClass());
	}

	@Test
	public void idListsSplitOnCrLfAndSkipEmptyLines() {
		// CRLF line ends are split, and the empty line between 2 and 3 yields no id.
		assertEquals(Arrays.asList(1L, 2L, 3L), new IdListConfRetriever().retrieveLongList("a.ids", "1\r\n2\r\n\r\n3", null));
	}

	@Test
	public void keyedLookupsReadNonAsciiTextAndRefuseAMissingKey() {
		assertEquals("Zürich", new PropertiesConfRetriever().retrieveString("a.properties", "city=Zürich\n", "city"));
		assertThrows(NonExistsKeyException.class, () -> new YAMLConfRetriever().retrieveString("a.yaml", "k: 1\n", "nokey"));
	}
}

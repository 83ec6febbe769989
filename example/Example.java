/*
 * Gets the client that ether.properties configures and prints four lookups through it: a key from
 * a properties file, a YAML int list, an id-list file read as longs, and a folder map.
 */
import com.ixtavan.ether.api.IConfCenterClient;
import com.ixtavan.ether.impl.ConfCenterClientFactory;

/**
 * Reads the sample tree that the README puts into ZooKeeper on 127.0.0.1:2181.
 */
public class Example {
	public static void main(String[] args) {
		IConfCenterClient client = ConfCenterClientFactory.getConfCenterClient("ether.properties");
		System.out.println("db.properties url = " + client.getConfString("db.properties", "url"));
		System.out.println("app.yaml ports = " + client.getConfIntList("app.yaml", "ports"));
		System.out.println("users.ids = " + client.getConfLongList("users.ids"));
		System.out.println("folder_groups map = " + client.getFolderMap("folder_groups"));
	}
}

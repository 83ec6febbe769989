/*
 * Loads configuration files from the local disk cache into memory. operate reads
 * localCacheDir/appName/<category>/ entries: plain files go into one byte map, and folder_
 * directories become arrays of names and strings. operateNodePath instead walks the whole app
 * directory recursively and keys each file by its relative path. In both, shard files named
 * base.shardN are sorted numerically by nameOrder and joined under base.
 */
package com.ixtavan.ether.operations;

import com.ixtavan.ether.dto.Level2CacheHolder;
import com.ixtavan.ether.exception.ErrorConfDataException;
import com.ixtavan.ether.util.MyFileUtils;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ChunkMemoryCacheRefreshOperation implements Operation<Level2CacheHolder>{

	private static Logger log = Logger
			.getLogger(ChunkMemoryCacheRefreshOperation.class);

	private String appName;
	
	private String localCacheDir;
	
	/**
	 * Group 1 is the base name, group 2 the shard number. The digits must end the name, so "x.shard"
	 * alone stays unchanged.
	 */
	public static final Pattern shardFilePattern = Pattern.compile("(.+)\\.shard(\\d+)$");

	/**
	 * Orders names as strings, but the shards of one file by their number: "a.shard2" comes before
	 * "a.shard10".
	 */
	static final Comparator<String> nameOrder = new Comparator<String>() {
		@Override
		public int compare(String a, String b) {
			Matcher ma = shardFilePattern.matcher(a);
			Matcher mb = shardFilePattern.matcher(b);
			boolean sa = ma.matches();
			boolean sb = mb.matches();
			int c = (sa ? ma.group(1) : a).compareTo(sb ? mb.group(1) : b);
			// Same base: shard numbers are compared as BigInteger so long digit strings cannot
			// overflow; an unsharded name counts as -1, so "a" sorts before "a.shard0".
			if (c == 0)
				c = new BigInteger(sa ? ma.group(2) : "-1").compareTo(new BigInteger(sb ? mb.group(2) : "-1"));
			// The full-name tie-break keeps "a.shard01" and "a.shard1" distinct; without it the
			// TreeMaps would treat them as one key and drop a file.
			return c != 0 ? c : a.compareTo(b);
		}
	};
	
	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	public void setLocalCacheDir(String localCacheDir) {
		this.localCacheDir = localCacheDir;
	}

	@Override
	public Level2CacheHolder operate() throws Throwable {
		String appdir=localCacheDir+File.separator+appName;
		File appdirFile = new File(appdir);
		File[] catas= appdirFile.listFiles();
		Map<String,byte[]> res=new LinkedHashMap<String,byte[]>();
		Map<String,Object[]> resForIdFolder=new LinkedHashMap<String,Object[]>();

		for(File cataf:catas){
			File[] fs= cataf.listFiles();
			// Sorting by nameOrder hands addData the shards in ascending number, which its append
			// order relies on.
			Map<String,File> commonFileMap = new TreeMap<String, File>(nameOrder);
			for(File commonFile:fs){
				commonFileMap.put(commonFile.getName(), commonFile);
			}
			for(String fileName:commonFileMap.keySet()){
				try{
					File commonFile = commonFileMap.get(fileName);
					// Each folder_ directory becomes one resForIdFolder entry keyed by its own
					// name, holding parallel arrays of merged file names and their UTF-8 text.
					if(fileName.startsWith("folder_")){
						File[] files=commonFile.listFiles();
						Map<String,File> sortedFolderFileMap = new TreeMap<String, File>(nameOrder);
						for(File singleF:files){
							sortedFolderFileMap.put(singleF.getName(), singleF);
						}
						Map<String,byte[]> rawFolderData=new LinkedHashMap<String, byte[]>();
						for(String fname: sortedFolderFileMap.keySet()){
							File idsFile=sortedFolderFileMap.get(fname);
							byte[] buffer= MyFileUtils.readFileToByteArray(idsFile);
							addData(rawFolderData, buffer, fname);
						}
						List<String> content=new ArrayList<String>();
						for(byte[] value:rawFolderData.values()){
							content.add(new String(value,"UTF-8"));
						}
						resForIdFolder.put(fileName, new Object[]{rawFolderData.keySet().toArray(new String[rawFolderData.size()]),content.toArray(new String[content.size()])});
					}else{
						log.info("load file from l3(disk) to l2cache(memory java String), filename="+commonFile);
						byte[] buffer=MyFileUtils.readFileToByteArray(commonFile);
						addData(res, buffer, fileName);
					}
				}catch(Exception e){
					// Any read or decode failure aborts the whole refresh; the cause is logged but
					// not attached to the thrown exception.
					log.info("refresh l2 cache failed, error read and decode local files, e="+e,e);
					throw new ErrorConfDataException("refresh l2 cache failed,Error happens when reading or decoding local files");
				}
			}
		}
		
		Level2CacheHolder holder=new Level2CacheHolder();
		holder.setLevel2Cache(res);
		holder.setLevel2CacheForIdFolder(resForIdFolder);
		
		return holder;
	}
	
	
	@Override
	public Level2CacheHolder operateNodePath() throws Throwable {
		String appdir=localCacheDir+File.separator+appName;
		File appdirFile = new File(appdir);
		Map<String, byte[]> result = new LinkedHashMap<String, byte[]>();
		//递归获取给定目录下的所有文件
		Set<File> files = new TreeSet<File>(Comparator.comparing(File::getPath, nameOrder));
		// The set orders files by path with nameOrder, so shards of one file sort by number here
		// too.
		MyFileUtils.getAllFile(appdirFile, files);
	
		if(files.size() > 0){
			//表示这下面需要遍历的文件
			for(File file : files){
				try {
					log.info("load file from l3(disk) to l2cache(memory java String), filename="+file);
					byte[] buffer=MyFileUtils.readFileToByteArray(file);
					// Strips the app directory prefix and normalises separators, e.g. app dir
					// /c/app and file /c/app/x/y.shard1 give key "/x/y" after addData.
					String filePath = file.getAbsolutePath().substring(appdirFile.getAbsolutePath().length());
					filePath = filePath.replace(File.separator, "/");
					addData(result, buffer, filePath);
				}catch(Exception e){
					log.info("refresh l2 cache failed, error read and decode local files, e="+e,e);
					throw new ErrorConfDataException("refresh l2 cache failed,Error happens when reading or decoding local files");
				}
			}
		}
	
		Level2CacheHolder holder=new Level2CacheHolder();
		holder.setLevel2Cache(result);
		// An empty folder map keeps the holder's shape the same as what operate returns.
		holder.setLevel2CacheForIdFolder(new LinkedHashMap<String, Object[]>());
		
		return holder;
	}
	
	// 分片文件（name.shardN）按顺序拼接到同一个 name 下
	private void addData(
			Map<String, byte[]> result,
			byte[] currentBytes, //buffer
			String fname) {
		// Stripping the suffix sends every shard of a file to one key: a.shard1 with 3 bytes then
		// a.shard2 with 2 bytes leave "a" holding 5 bytes, in call order.
		Matcher matcher = shardFilePattern.matcher(fname);
		if (matcher.matches()) {
			fname = matcher.group(1);
		}
		
		if (!result.containsKey(fname)){
			result.put(fname, currentBytes);
		} else {
			// Each extra shard allocates a new array and copies both parts, so the stored array is
			// replaced, never grown in place.
			byte[] newSpace = new byte[result.get(fname).length + currentBytes.length];
			System.arraycopy(result.get(fname), 0, newSpace, 0, result.get(fname).length);
			System.arraycopy(currentBytes, 0, newSpace, result.get(fname).length, currentBytes.length);
			result.put(fname, newSpace);
		}
	}
}

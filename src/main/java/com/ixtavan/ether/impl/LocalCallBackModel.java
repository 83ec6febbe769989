/*
 * ZooKeeper watcher that records each session state change and lets a caller block, waiting in 50
 * ms slices, until a wanted state arrives or a time budget runs out.
 */
package com.ixtavan.ether.impl;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

/**
 *  
 * 用于处理zk状态回调的文件
 * 主要是实现process接口，这样能够自动记录zk状态的变更
 * 然后提供waitUntilState，在限定时间内等待zk达到指定状态。
 * 
 */
public class LocalCallBackModel implements Watcher {

	private static Logger log = Logger.getLogger(LocalCallBackModel.class);
	
	private ReentrantLock syncLock = new ReentrantLock();
	private Condition statChangeCondition = syncLock.newCondition();

	/**
	 * Volatile so the first read in waitUntilState, done without the lock, sees the latest state.
	 */
	private volatile Event.KeeperState curState;
	
	private static final long waitInterval=50L; // 50 milis
	@Override
	public void process(WatchedEvent event) {
		syncLock.lock();
		try{
		curState = event.getState();
		log.info("state change to: "+curState);
		statChangeCondition.signal();
		}finally{
			syncLock.unlock();
		}
	}
	
	/**
	 * 
	 * @param s 期望的zk状态
	 * @param waitTotalTime 最多等待一段时间，单位毫秒
	 * @return 是否达到期望状态
	 */
	public boolean waitUntilState(Event.KeeperState s,long waitTotalTime){
		Event.KeeperState now=curState;
		long stime=0;
		// Each pass adds a full 50 ms to stime even if a signal ends the wait early, so a 200 ms
		// budget allows at most four waits; a budget of zero or less returns the current match at
		// once.
		while(now!=s){
			if(stime>=waitTotalTime){
				break;
			}
			syncLock.lock();
			try {
				statChangeCondition.await(waitInterval,TimeUnit.MILLISECONDS);
				stime+=waitInterval;
				now=curState;
			} catch (Exception e) {
				log.error("very few opportunity to happen this"+e,e);
				return false;
			}finally{
				syncLock.unlock();
			}
		}
		if(now==s){
			return true;
		}else{
			return false;
		}
	}
	
}

package net.sf.brisarex.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 按名称的同步控制工具类<BR>
 * 同一名称的所有持有者得到同一个锁对象，不同名称互不阻塞；
 * 最后一个持有者释放后，该名称的锁对象即被移除。
 */
public class SyncCtrlUtils {

	private static class Lock {
		private int holders;
	}

	private static final Map<String, Lock> locks = new HashMap<String, Lock>();

	/**
	 * 获取指定名称的锁对象，用完后须调用{@link #release(String)}释放
	 * @param name 锁名称
	 * @return 锁对象
	 */
	public static Object get(String name) {
		synchronized (locks) {
			Lock lock = locks.get(name);
			if(lock == null){
				lock = new Lock();
				locks.put(name, lock);
			}
			lock.holders++;
			return lock;
		}
	}

	/**
	 * 释放指定名称的锁对象，最后一个持有者释放后移除该锁对象
	 * @param name 锁名称
	 */
	public static void release(String name) {
		synchronized (locks) {
			Lock lock = locks.get(name);
			if(lock != null && --lock.holders == 0){
				locks.remove(name);
			}
		}
	}

	/**
	 * 同步化地一次性初始化Map中的值：key已存在则返回其值，
	 * 否则在名称name的锁内执行closure，将结果放入map后返回
	 * @param name 锁名称
	 * @param map 缓存Map
	 * @param key 缓存的key
	 * @param closure 初始化实现
	 * @return map中key对应的值
	 * @throws E closure抛出的异常，此时map不变
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T, E extends Throwable> T wrap(String name, Map map, Object key, Closure<?, E> closure) throws E {
		Object lock = get(name);
		try{
			synchronized (lock) {
				if(map.containsKey(key)){
					return (T) map.get(key);
				}
				Object value = closure.execute();
				map.put(key, value);
				return (T) value;
			}
		}finally{
			release(name);
		}
	}
}

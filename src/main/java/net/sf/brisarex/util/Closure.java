package net.sf.brisarex.util;

/**
 * 为某对象的成员变量的一次性初始化接口<BR>
 * 主要用于{@link net.sf.brisarex.util.SyncCtrlUtils#wrap(String, java.util.Map,
 * Object, Closure) SyncCtrlUtils#wrap}接口，实现该接口的实例用于同步化的为
 * Map类型的成员变量缓存提供初始化。
 * 
 * @param <V>即成员变量或初始化后的同名变量的类型
 * @param <E> 初始化时抛出的异常，可为RuntimeException或Exception
 */
public interface Closure<V, E extends Throwable> {
	/**
	 * Runs the one-time initialisation; E lets implementers declare a checked exception or
	 * RuntimeException.
	 */
	V execute() throws E;
}

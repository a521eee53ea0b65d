package net.sf.brisarex.util;

/**
 * 参数值校验工具类
 */
public class ValueUtils {

	/**
	 * 校验参数值不为null
	 * @param name 参数名称
	 * @param value 参数值
	 * @throws IllegalArgumentException 参数值为null时抛出，异常信息含参数名称
	 */
	public static void assertNotNull(String name, Object value) {
		if(value == null){
			throw new IllegalArgumentException("Argument '" + name + "' must not be null.");
		}
	}

	/**
	 * 判断字符串是否为空
	 * @param value 字符串
	 * @return 为null或长度为0时返回true
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}
}

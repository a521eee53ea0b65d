/*
 * Contract for supplying Date values; both methods may throw checked exceptions.
 */
package net.sf.brisarex.util;

import java.util.Date;

/**
 * 日期对象解析器
 */
public interface DateResolver {
    Date newDate() throws Exception;
    Date getDate() throws Exception;
}

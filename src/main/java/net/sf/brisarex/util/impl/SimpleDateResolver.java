/*
 * Resolves dates from the system clock: newDate and getDate each return a fresh current Date.
 */
package net.sf.brisarex.util.impl;

import java.util.Date;

import net.sf.brisarex.util.DateResolver;

/**
 * 简单日期对象解析器
 */
public class SimpleDateResolver implements DateResolver {
    public Date newDate() throws Exception {
        return new Date();
    }

    public Date getDate() throws Exception {
        return new Date();
    }
}

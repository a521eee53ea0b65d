/*
 * Tests BeanUtils instances that are bound by name to Spring application contexts. A class-wide
 * XML context supplies the instance named "rootBeanUtils", and single tests build their own
 * contexts that register a BeanUtils bean under a fresh name, because the test at 166 expects a
 * second instance claiming a taken name to be refused. The tests cover instance lookup by name,
 * bean lookup by class and by name, the required-type check, names by type, clearing the caches,
 * and null arguments. Lookup by class is expected to register a bean under the full class name
 * when the context has no bean of that type.
 */
package net.sf.brisarex.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Date;

import javax.naming.NameAlreadyBoundException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.BeanNotOfRequiredTypeException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.support.AbstractRefreshableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

import net.sf.brisarex.util.impl.SimpleDateResolver;

public class BeanUtilsTest {

	public static class Thing {
	}

	private static ClassPathXmlApplicationContext xmlContext;
	private static BeanUtils beanUtils;

	@BeforeClass
	public static void load() {
		// The XML is expected to declare a BeanUtils whose applicationContextName is
		// "rootBeanUtils", as the test at 163 checks.
		xmlContext = new ClassPathXmlApplicationContext("applicationContext.xml");
		beanUtils = BeanUtils.getInstance("rootBeanUtils");
	}

	@AfterClass
	public static void close() {
		xmlContext.close();
	}

	/**
	 * The name reaches BeanUtils through its setter when the container fills this property.
	 */
	private static BeanDefinition beanUtilsDefinition(String name) {
		return BeanDefinitionBuilder.genericBeanDefinition(BeanUtils.class)
				.addPropertyValue("applicationContextName", name).getBeanDefinition();
	}

	private static GenericApplicationContext genericContext(String name) {
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBeanDefinition("beanUtils", beanUtilsDefinition(name));
		// Refreshing creates the singleton, so its name is bound before any caller asks
		// getInstance for it.
		context.refresh();
		return context;
	}

	@Test
	public void namedInstancePerContext() throws Exception {
		assertEquals("rootBeanUtils", beanUtils.getApplicationContextName());
		assertNull(BeanUtils.getInstance("neverRegistered"));
		// Setting the same name again on the instance that holds it is accepted; only another
		// instance taking it (166) or an instance with no name at all (167) is refused.
		beanUtils.setApplicationContextName("rootBeanUtils");
		assertThrows(NameAlreadyBoundException.class, () -> new BeanUtils().setApplicationContextName("rootBeanUtils"));
		assertThrows(IllegalArgumentException.class, () -> new BeanUtils().afterPropertiesSet());

		try(GenericApplicationContext generic = genericContext("genericBeanUtils")){
			BeanUtils other = BeanUtils.getInstance("genericBeanUtils");
			assertNotSame(beanUtils, other);
			// The instance found by name is expected to be the container's bean itself.
			assertSame(generic.getBean(BeanUtils.class), other);
		}
	}

	@Test
	public void beanByClassRegistersMissingClass() {
		DateResolver resolver = beanUtils.get(DateResolver.class);
		assertSame(xmlContext.getBean("dateResolver"), resolver);
		// The second argument is the required type; the same bean comes back, so "dateResolver"
		// must be a SimpleDateResolver.
		assertSame(resolver, beanUtils.get(DateResolver.class, SimpleDateResolver.class));

		Thing thing = beanUtils.get(Thing.class);
		// The XML context has no Thing bean, so the lookup is expected to register one named
		// "net.sf.brisarex.util.BeanUtilsTest$Thing".
		assertSame(xmlContext.getBean(Thing.class.getName()), thing);

		try(GenericApplicationContext generic = genericContext("genericByClass")){
			Thing registered = BeanUtils.getInstance("genericByClass").get(Thing.class);
			assertSame(generic.getBean(Thing.class.getName()), registered);
		}
	}

	@Test
	public void beanByClassPrefersFullClassNameWhenTypeIsAmbiguous() {
		try(GenericApplicationContext generic = genericContext("genericByName")){
			// With two Thing beans, lookup by type alone is ambiguous, so the bean named by the
			// full class name is expected to win.
			generic.registerBean("another", Thing.class);
			generic.registerBean(Thing.class.getName(), Thing.class);
			assertSame(generic.getBean(Thing.class.getName()), BeanUtils.getInstance("genericByName").get(Thing.class));
		}
	}

	@Test
	public void registrationRefusedInOtherContextTypes() {
		AbstractRefreshableApplicationContext context = new AbstractRefreshableApplicationContext() {
			protected void loadBeanDefinitions(DefaultListableBeanFactory beanFactory) {
				beanFactory.registerBeanDefinition("beanUtils", beanUtilsDefinition("refreshableBeanUtils"));
			}
		};
		context.refresh();
		// This context type is expected to get no bean registered for it, so the missing Thing
		// stays missing.
		assertThrows(NoSuchBeanDefinitionException.class, () -> BeanUtils.getInstance("refreshableBeanUtils").get(Thing.class));
		context.close();
	}

	@Test
	public void wrongRequiredTypeIsRefusedAlsoOnCacheHit() {
		// The first call fills the cache, so the next call checks the required type against a
		// cached bean.
		beanUtils.get(SimpleDateResolver.class);
		assertThrows(BeanNotOfRequiredTypeException.class, () -> beanUtils.get(SimpleDateResolver.class, Runnable.class));
	}

	@Test
	public void beanByName() {
		assertSame(xmlContext.getBean("dateResolver"), beanUtils.get("dateResolver", DateResolver.class));
		assertThrows(NoSuchBeanDefinitionException.class, () -> beanUtils.get("noSuchBean"));
		assertThrows(BeanNotOfRequiredTypeException.class, () -> beanUtils.get("dateResolver", String.class));
	}

	@Test
	public void beanNamesByType() {
		assertEquals(Arrays.asList("dateResolver"), Arrays.asList(beanUtils.getNames(DateResolver.class)));
	}

	@Test
	public void clearEmptiesBothCaches() {
		// The test relies on the XML bean "now" giving a new object on each fetch from the
		// container, so equal identities before clear() can only come from the caches.
		Object byName = beanUtils.get("now");
		Date byClass = beanUtils.get(Date.class);
		assertSame(byName, beanUtils.get("now"));
		assertSame(byClass, beanUtils.get(Date.class));
		beanUtils.clear();
		assertNotSame(byName, beanUtils.get("now"));
		assertNotSame(byClass, beanUtils.get(Date.class));
	}

	@Test
	public void nullArgumentIsRefusedByName() {
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> beanUtils.get(Thing.class, null));
		assertTrue(e.getMessage().contains("requiredType"));
	}

	@Test
	public void dateResolverGivesNewCurrentDates() throws Exception {
		// Taking the time before the lookup makes a window that both dates must fall in.
		long before = System.currentTimeMillis();
		DateResolver resolver = beanUtils.get(DateResolver.class);
		Date newDate = resolver.newDate();
		Date date = resolver.getDate();
		assertNotSame(newDate, date);
		assertNotSame(date, resolver.getDate());
		assertTrue(newDate.getTime() >= before && date.getTime() <= System.currentTimeMillis());
	}
}

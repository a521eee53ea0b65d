/*
 * Runs BeanUtils against applicationContext.xml: it fetches the DateResolver by class and by name,
 * and lists names by type. It then fetches an ArrayList by class and prints whether the context
 * now holds it under "java.util.ArrayList", and it shows the exception for an unknown name. The
 * instance is looked up only after the context is started, inside a try-with-resources block that
 * closes the context.
 */
package net.sf.brisarex.util.example;

import java.util.ArrayList;
import java.util.Arrays;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import net.sf.brisarex.util.BeanUtils;
import net.sf.brisarex.util.DateResolver;

/**
 * BeanUtils的使用示例：applicationContext.xml按类注释声明BeanUtils，
 * 运行：mvn -B test-compile exec:java
 */
public class BeanUtilsExample {

	public static void main(String[] args) throws Exception {
		try(ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml")){
			BeanUtils beanUtils = BeanUtils.getInstance("rootBeanUtils");

			DateResolver dateResolver = beanUtils.get(DateResolver.class);
			System.out.println("get(DateResolver.class).getDate(): " + dateResolver.getDate());
			System.out.println("get(\"dateResolver\"): " + beanUtils.get("dateResolver"));
			System.out.println("getNames(DateResolver.class): " + Arrays.toString(beanUtils.getNames(DateResolver.class)));

			ArrayList<?> registered = beanUtils.get(ArrayList.class);
			System.out.println("get(ArrayList.class) registered bean \"java.util.ArrayList\": "
					+ (context.getBean("java.util.ArrayList") == registered));

			try{
				beanUtils.get("noSuchBean");
			}catch (NoSuchBeanDefinitionException e) {
				System.out.println("get(\"noSuchBean\"): " + e);
			}
		}
	}
}

/*
 * Looks up beans in one Spring ApplicationContext and keeps results in two per-instance maps, one
 * keyed by class and one by bean name, while a static map links each context name to its
 * BeanUtils. Spring injects the context through setApplicationContext, and the name must be set
 * before afterPropertiesSet runs. Misses go through SyncCtrlUtils.wrap with a closure that queries
 * the context. Class lookups fall back to the class's full name and, if still absent, register the
 * class before retrying; requiredType is checked after every lookup, cached or not.
 */
package net.sf.brisarex.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NameAlreadyBoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNotOfRequiredTypeException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.AbstractRefreshableConfigApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * 增强的获取spring bean 工具类<BR>
 * 该类实现对类类型及类全路径名称获取bean的缓存功能
 * <B>
 * 注意：使用<code>{@link #register(Class)}</code>方法可将对象动态注册成为spring bean，
 * 前提是当前的ApplicationContext对象为{@link AbstractRefreshableConfigApplicationContext AbstractRefreshableConfigApplicationContext}、
 * {@link GenericApplicationContext GenericApplicationContext}的实例
 * </B><BR>
 * 
 * 注册示例：<BR>
 * <code>
 * <bean class="net.sf.brisarex.util.BeanUtils">
 *  		<property name="applicationContextName" value="rootBeanUtils"></property>
 *  </bean>
 * </code><BR>
 * 如果有多个spring ApplicationContext，初始化多个BeanUtils，并注意指定不同的
 * applicationContextName值。<BR>
 * 每个BeanUtils会自动持有其所在的ApplicationContext，采用标准的
 * {@link ApplicationContextAware ApplicationContextAware}的接口方式实现<BR>
 * 此外，可通过<code>BeanUtils.getInstance(name)</code>获取指定的BeanUtils<BR>
 * 
 * @see net.sf.brisarex.util.BeanUtils#register(Class)
 */
@SuppressWarnings("unchecked")
public class BeanUtils implements ApplicationContextAware, InitializingBean { 

	private static final Logger logger = LoggerFactory.getLogger(BeanUtils.class);
	
	/**
	 * 根据ApplicationContectName获取BeanUtils实例
	 * @param applicationContextName ApplicationContectName
	 * @return BeanUtils实例
	 * @see #setApplicationContextName(java.lang.String) #setApplicationContextName(String)
	 */
	public static BeanUtils getInstance(String applicationContextName){
		// Reads the static registry filled by setApplicationContextName; returns null when no
		// instance is bound under that name.
		return beanUtilsCache.get(applicationContextName);
	}
	
	
	/**
	 * 获取本beanUtils绑定的ApplicationContectName
	 * @return ApplicationContectName
	 * @see #setApplicationContextName(java.lang.String) #setApplicationContextName(String)
	 */
	public String getApplicationContextName() {
		return applicationContextName;
	}

	/**
	 * 设置BeanUtils对应的ApplicationContext的name，
	 * 通过<code>getInstance(String)</code>可获取已注册的beanUtils实例
	 * @param applicationContextName ApplicationContext的名称
	 * @throws NameAlreadyBoundException
	 */
	public void setApplicationContextName(String applicationContextName) throws NameAlreadyBoundException {
		ValueUtils.assertNotNull("applicationContextName", applicationContextName);
		// The monitor name is scoped per context name, and the finally block releases it even when
		// the name is already taken.
		String monName = "BeanUtils.beanUtils." + applicationContextName;
		synchronized (SyncCtrlUtils.get(monName)) {
			try{
				// Rebinding the same name on the same instance is a no-op; equals is not
				// overridden here, so a second instance with the same name throws
				// NameAlreadyBoundException and keeps its name field unset.
				if(beanUtilsCache.containsKey(applicationContextName)){
					//已经加载
					if(beanUtilsCache.get(applicationContextName).equals(this)){
						//对应的是当前beanUtils
						return;
					}else{
						//对应的是其他beanUtils
						throw new NameAlreadyBoundException("already bounded application context name: " 
								+ applicationContextName);
					}
				}else{
					
					//全局保存自己
					this.applicationContextName = applicationContextName;
					beanUtilsCache.put(applicationContextName, this);
				}
			}finally{
				SyncCtrlUtils.release(monName);
			}
		}
	}

	/**
	 * 获取对应类类型的bean
	 * @param clazz 类类型
	 * @return 类类型的bean
	 */
	public <T> T get(Class<T> clazz){
		return get(clazz,clazz);
	}
	
	/**
	 * Keyed only by the looked-up class, so a later call with the same class but another
	 * requiredType reuses the cached bean and relies on the final type check.
	 */
	private Map<Class<?>, Object> beanByClassCache = new ConcurrentHashMap<Class<?>, Object>();
	/**
	 * 获取对应类类型的bean，并按参数requiredType验证bean的类型
	 * @param clazz 原始类型，可非具体类，通常为接口或抽象类
	 * @param requiredType 要求的bean类型
	 * @return  原始类型的类型的bean
	 */
	public <T> T get(final Class<?> clazz, final Class<T> requiredType){
		ValueUtils.assertNotNull("clazz", clazz);
		ValueUtils.assertNotNull("requiredType", requiredType);

		// Read once and made final so the anonymous closure can use it.
		final boolean debug = logger.isDebugEnabled();
		T bean;
		if(beanByClassCache.containsKey(clazz)){
			if(debug){
				logger.debug("get bean from beanByClassCache by class: " + clazz.getName());
			}
			/*
			 * 缓存命中
			 */
			bean = (T) beanByClassCache.get(clazz);
		}else{
			/*
			 * 缓存未命中
			 */
			bean = SyncCtrlUtils.wrap("BeanUtils.beanByClass." + clazz.getSimpleName() , beanByClassCache, clazz, new Closure<Object, RuntimeException>(){
				/**
				 * 先按类类型到applicationContext获取bean，失败则按类全路径名称获取，
				 * 仍找不到则将该类注册到applicationContext后再按类全路径名称获取
				 */
				public Object execute(){
					try{
						if(debug){
							logger.debug("try to get bean from applicationContext by class: " + clazz.getName());
						}
						// By type first; Spring throws a BeansException when no bean or several
						// beans match, which sends control to the name lookup. Example: for
						// interface com.x.Repo with two implementations, this throws and the bean
						// named com.x.Repo is tried.
						return applicationContext.getBean(clazz);
					}catch (BeansException e) {
						try {
							if(debug){
								logger.debug("try to get bean from applicationContext by className: " + clazz.getName());
							}
							// Only NoSuchBeanDefinitionException leads to registration; a bean
							// under this name with the wrong type raises another BeansException
							// that reaches the caller.
							return applicationContext.getBean(clazz.getName(),requiredType);
						} catch (NoSuchBeanDefinitionException e1) {
							/*
							 * 在spring中找不到，则注册到spring中：
							 */
							if(debug){
								logger.debug("register bean from applicationContext by class: " + clazz.getName());
							}
							// Registers under clazz.getName(), the name the retry below asks for.
							register(clazz);
							if(debug){
								logger.debug("retry to get bean from applicationContext by className: " + clazz.getName());
							}
							return applicationContext.getBean(clazz.getName(),requiredType);
						} 
					}
				}
			});
		}

		// Also runs on cache hits, because the cache ignores requiredType.
		if(!requiredType.isAssignableFrom(bean.getClass())){
			throw new BeanNotOfRequiredTypeException(bean.getClass().getName() , requiredType , bean.getClass());
		}
		return bean;
	}

	
	/**
	 * The bean name is the fully qualified class name, matching the name lookups in get(Class,
	 * Class).
	 */
	private <T> void register(Class<T> clazz){
		if(applicationContext instanceof AbstractRefreshableConfigApplicationContext){
			/*
			 * 以类全路径名称将clazz注册为bean
			 */
			BeanDefinition beanDefinition = BeanDefinitionBuilder.rootBeanDefinition(clazz).getBeanDefinition();
			AbstractRefreshableConfigApplicationContext ac = (AbstractRefreshableConfigApplicationContext)applicationContext;
			// Registration on this context type goes through its bean factory, which the cast
			// requires to be a DefaultListableBeanFactory.
			DefaultListableBeanFactory bf = (DefaultListableBeanFactory)ac.getBeanFactory();
			bf.registerBeanDefinition(clazz.getName(), beanDefinition);
		}else if(applicationContext instanceof GenericApplicationContext ){
			BeanDefinition beanDefinition = BeanDefinitionBuilder.genericBeanDefinition(clazz).getBeanDefinition();
			GenericApplicationContext ac = (GenericApplicationContext)applicationContext;
			// GenericApplicationContext takes definitions directly, so no bean factory cast is
			// needed.
			ac.registerBeanDefinition(clazz.getName(), beanDefinition);
		}else{
			// Other context types cannot take new definitions here, so the miss is reported as a
			// missing bean.
			throw new NoSuchBeanDefinitionException(clazz);
		}
	}

	
	/**
	 * Keyed by bean name and filled only through SyncCtrlUtils.wrap on a miss.
	 */
	private Map<String, Object> beanByNameCache = new ConcurrentHashMap<String, Object>();
	/**
	 * 获取对应名称的bean
	 * <B>
	 * 注意：
	 * 该方法会抛出{@link org.springframework.beans.BeansException BeansException}异常，
	 * 大多数情况下是{@link org.springframework.beans.factory.NoSuchBeanDefinitionException NoSuchBeanDefinitionException}<BR>
	 * </B>
	 * @param name beanname
	 * @return Object类型对象
	 */
	@SuppressWarnings("unchecked")
	public Object get(final String name){
		ValueUtils.assertNotNull("name", name);
		final boolean debug = logger.isDebugEnabled();

		if(beanByNameCache.containsKey(name)){
			if(debug){
				logger.debug("get bean from beanByNameCache by name: " + name);
			}
			/*
			 * 缓存命中
			 */
			return beanByNameCache.get(name);
		}else{
			/*
			 * 缓存未命中
			 */
			return SyncCtrlUtils.wrap("BeanUtils.beanByName." + name, beanByNameCache, name, new Closure<Object, RuntimeException>(){
				public Object execute(){
					if(debug){
						logger.debug("try to get bean from applicationContext by name: " + name);
					}
					// A BeansException from Spring, most often NoSuchBeanDefinitionException,
					// propagates out of get(String).
					return applicationContext.getBean(name);
				}
			});
		}
	}
	
	/**
	 * 获取对应名称的bean，并按参数requiredType验证bean的类型
	 * @param name beanname
	 * @param requiredType 要求的bean类型
	 * @return bean
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String name, Class<T> requiredType){
		ValueUtils.assertNotNull("name", name);
		ValueUtils.assertNotNull("requiredType", requiredType);

		// Goes through the name cache, so the check below covers cached beans too; the exception
		// reports the requested name.
		Object bean = get(name);
		if(!requiredType.isAssignableFrom(bean.getClass())){
			throw new BeanNotOfRequiredTypeException(name , requiredType , bean.getClass());
		}
		return (T)bean;
	}
	
	/**
	 * 获取某类型的BeanNames
	 * @param type 类型，可为接口
	 * @return 某类型的BeanNames
	 */
	public String[] getNames(Class<?> type){
		// Not cached; each call asks the context directly.
		return applicationContext.getBeanNamesForType(type);
	}
	
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// Called by Spring as the bean is set up; replacing the context leaves both caches as they
		// are.
		this.applicationContext = applicationContext;
	}


	public void afterPropertiesSet() throws Exception {
		// Fails startup when setApplicationContextName was never called, since only that setter
		// assigns the name.
		if(ValueUtils.isEmpty(getApplicationContextName())){
            throw new IllegalArgumentException("Property 'applicationContextName' is required.");
		}
	}


	public void clear() {
		logger.info("Clearing beanUtils of applicationContextName: "
				+ applicationContextName + "...");
		// The static registry entry stays; later lookups go to the context again.
		beanByClassCache.clear();
		beanByNameCache.clear();
	}
	
	private String applicationContextName;
	/**
	 * Shared by all BeanUtils instances, keyed by context name.
	 */
	private static Map<String, BeanUtils> beanUtilsCache = new ConcurrentHashMap<String, BeanUtils>();
	private ApplicationContext applicationContext;
}

/*
 * Wraps the JPA factory that Spring's LocalContainerEntityManagerFactoryBean builds once in the
 * constructor, and forwards each EntityManagerFactory call to it unchanged. The rest of the server
 * can therefore hold this type wherever JPA expects a factory. The constructor configures the
 * vendor adapter and Hibernate properties, runs the bean's initialization by hand and only then
 * publishes this instance. A failed build therefore throws before the assignment and leaves any
 * previous singleton in place.
 */
package se.tortevio.jpa;

import java.util.Map;
import java.util.Properties;

import javax.persistence.Cache;
import javax.persistence.EntityGraph;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnitUtil;
import javax.persistence.Query;
import javax.persistence.SynchronizationType;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.metamodel.Metamodel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.Database;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;

import se.tortevio.dbaccess.PricerConnectionProvider;

/**
 * The Hibernate JPA entity manager factory of the server, over every entity under se.tortevio.
 * Connections come from DBConnectionManager through PricerConnectionProvider, so the
 * DBConfigController must exist first. The schema is left as it is: Flyway owns it. The most
 * recently constructed instance becomes the singleton.
 */
public class PricerEntityManagerFactory implements EntityManagerFactory
{
	private static final Logger log = LogManager.getLogger(PricerEntityManagerFactory.class);

	private static final String PACKAGE_TO_SCAN = "se.tortevio";

	/**
	 * Volatile, so a thread calling getSingleton sees the factory fully built by the constructing
	 * thread.
	 */
	private static volatile PricerEntityManagerFactory singleton;

	/**
	 * Set once; after close, JPA calls such as createEntityManager on it throw
	 * IllegalStateException.
	 */
	private final EntityManagerFactory entityManagerFactory;

	public PricerEntityManagerFactory()
	{
		HibernateJpaVendorAdapter vendorAdapter = new HibernateJpaVendorAdapter();
		// Selects MySQL for the adapter, but the explicit dialect property below overrides the
		// dialect the adapter would pick, because Spring applies the JPA properties after the
		// vendor ones.
		vendorAdapter.setDatabase(Database.MYSQL);
		vendorAdapter.setGenerateDdl(false);

		Properties properties = new Properties();
		properties.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQL5InnoDBDialect");
		// Hibernate instantiates the named class by reflection and asks it for every connection,
		// which is why no DataSource is set on the factory bean.
		properties.setProperty("hibernate.connection.provider_class", PricerConnectionProvider.class.getName());
		// Entities embed one type several times (the timeline counters): its columns are prefixed
		// with the property path.
		properties.setProperty("hibernate.ejb.naming_strategy", "org.hibernate.cfg.DefaultComponentSafeNamingStrategy");

		LocalContainerEntityManagerFactoryBean factoryBean = new LocalContainerEntityManagerFactoryBean();
		factoryBean.setPersistenceUnitName("store");
		// With packages to scan, Spring builds the persistence unit from the annotated classes it
		// finds under this package and its subpackages.
		factoryBean.setPackagesToScan(PACKAGE_TO_SCAN);
		factoryBean.setJpaVendorAdapter(vendorAdapter);
		factoryBean.setJpaProperties(properties);
		// Must run before getObject: outside a Spring container nothing else calls it, and
		// getObject returns null until it has built the factory. Any failure here is thrown out of
		// the constructor.
		factoryBean.afterPropertiesSet();

		entityManagerFactory = factoryBean.getObject();
		singleton = this;
		log.info("L52195 : Entity manager factory created for the entities under {}.", PACKAGE_TO_SCAN);
	}

	/**
	 * Null until the first instance is constructed.
	 */
	public static PricerEntityManagerFactory getSingleton()
	{
		return singleton;
	}

	@Override
	public EntityManager createEntityManager()
	{
		// Each call opens a new EntityManager that the caller owns and must close.
		return entityManagerFactory.createEntityManager();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public EntityManager createEntityManager(Map map)
	{
		// Entries are properties for the new EntityManager; the raw Map type matches the interface
		// signature.
		return entityManagerFactory.createEntityManager(map);
	}

	@Override
	public EntityManager createEntityManager(SynchronizationType synchronizationType)
	{
		return entityManagerFactory.createEntityManager(synchronizationType);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public EntityManager createEntityManager(SynchronizationType synchronizationType, Map map)
	{
		return entityManagerFactory.createEntityManager(synchronizationType, map);
	}

	@Override
	public CriteriaBuilder getCriteriaBuilder()
	{
		return entityManagerFactory.getCriteriaBuilder();
	}

	@Override
	public Metamodel getMetamodel()
	{
		return entityManagerFactory.getMetamodel();
	}

	@Override
	public boolean isOpen()
	{
		return entityManagerFactory.isOpen();
	}

	@Override
	public void close()
	{
		// Closes the wrapped factory but leaves singleton pointing at this instance, so
		// getSingleton can still return it closed.
		entityManagerFactory.close();
	}

	@Override
	public Map<String, Object> getProperties()
	{
		return entityManagerFactory.getProperties();
	}

	@Override
	public Cache getCache()
	{
		return entityManagerFactory.getCache();
	}

	@Override
	public PersistenceUnitUtil getPersistenceUnitUtil()
	{
		return entityManagerFactory.getPersistenceUnitUtil();
	}

	@Override
	public void addNamedQuery(String name, Query query)
	{
		entityManagerFactory.addNamedQuery(name, query);
	}

	@Override
	public <T> T unwrap(Class<T> cls)
	{
		// Returns this wrapper when the requested type is one it implements, such as
		// EntityManagerFactory or this class. Any other type goes to the wrapped factory, which
		// resolves Hibernate's own types and throws PersistenceException for one it cannot
		// provide.
		if (cls.isInstance(this))
		{
			return cls.cast(this);
		}
		return entityManagerFactory.unwrap(cls);
	}

	@Override
	public <T> void addNamedEntityGraph(String graphName, EntityGraph<T> entityGraph)
	{
		entityManagerFactory.addNamedEntityGraph(graphName, entityGraph);
	}
}

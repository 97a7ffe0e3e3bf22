/*
 * Wires the application's Spring context. A separate DbConfig context supplies the
 * DBConfigController and the DataSource; these back a JPA entity manager factory and a
 * Hibernate-dialect transaction manager, while component and repository scanning over se.tortevio
 * pick up everything else. The class also sets up async execution, the pool that runs scheduled
 * tasks, and beans for file access, images, field generation and password encoding. Its bean
 * factory post-processor runs the inherited Flyway step on the DataSource, then registers an LDAP
 * group provider and an LDAP user provider for each LDAP configuration row.
 */
package se.tortevio.bootloader;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.hibernate4.HibernateExceptionTranslator;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.vendor.HibernateJpaDialect;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.annotation.TransactionManagementConfigurer;

import se.tortevio.basesupport.file.EslFileService;
import se.tortevio.basesupport.file.EslFileServiceImpl;
import se.tortevio.basesupport.file.FileServiceImpl;
import se.tortevio.basesupport.file.FileServiceInternal;
import se.tortevio.basesupport.file.FileSource;
import se.tortevio.dbaccess.DBConfigController;
import se.tortevio.dbaccess.DBConnectionManager;
import se.tortevio.esl.image.impl.EslImage;
import se.tortevio.esl.image.impl.EslImageImpl;
import se.tortevio.esl.usermanagement.providers.ldap.LdapConfiguration;
import se.tortevio.esl.usermanagement.providers.ldap.LdapGroupProvider;
import se.tortevio.esl.usermanagement.providers.ldap.LdapUserProvider;
import se.tortevio.eslalert.EslAlertService;
import se.tortevio.eslconfig.ESLFieldGenerator;
import se.tortevio.eslconfig.factories.ConversionFactoryImpl;
import se.tortevio.eslconfig.factories.GlobalParameterFactory;
import se.tortevio.eslconfig.factories.RulesFactoryImpl;
import se.tortevio.esllicense.EslLicenseService;
import se.tortevio.jpa.PricerEntityManagerFactory;
import se.tortevio.pricerlabel.service.FlashLedKeepAliveService;

@Configuration
@EnableTransactionManagement
@ComponentScan(value = { "se.tortevio" }, excludeFilters = { @ComponentScan.Filter(Configuration.class) })
@EnableJpaRepositories(value = "se.tortevio.**.repositories")
@EnableAsync
@EnableScheduling
@EnableAspectJAutoProxy
@EnableCaching
public class AppConfig extends FlywayMigration implements TransactionManagementConfigurer, SchedulingConfigurer, AsyncConfigurer {

  private final static Logger log = LogManager.getLogger(AppConfig.class);

  // Built eagerly when this object is constructed. It is a standalone context, not a parent, so
  // its beans reach this context only through the two accessor beans below.
  private final AnnotationConfigApplicationContext dbCtx =
          new AnnotationConfigApplicationContext(DbConfig.class);

  @Bean(name = "DBConfigController")
  public DBConfigController getDBConfigController() {
    // Registered under the explicit name DBConfigController because entityManagerFactory refers to
    // that name in @DependsOn.
    return dbCtx.getBean(DBConfigController.class);
  }

  @Bean
  public DataSource getDataSource() {
    // The DBConnectionManager from the DbConfig context is the DataSource used by JPA, the Flyway
    // step and the LDAP query.
    return dbCtx.getBean(DBConnectionManager.class);
  }

  // @DependsOn makes the container create the DBConfigController bean before this factory.
  @Bean
  @DependsOn("DBConfigController")
  public EntityManagerFactory entityManagerFactory() {
    return new PricerEntityManagerFactory();
  }

  @Override
  public PlatformTransactionManager annotationDrivenTransactionManager() {
    // Calls between @Bean methods of a @Configuration class are routed to the container. So
    // @Transactional uses the same singleton as the transactionManager bean, and
    // entityManagerFactory() below yields the existing factory rather than a new one.
    return transactionManager();
  }

  @Bean
  public PlatformTransactionManager transactionManager() {
    JpaTransactionManager jpaTransactionManager = new JpaTransactionManager(entityManagerFactory());
    jpaTransactionManager.setJpaDialect(new HibernateJpaDialect());
    return jpaTransactionManager;
  }

  @Bean
  public HibernateExceptionTranslator hibernateExceptionTranslator() {
    return new HibernateExceptionTranslator();
  }

  @Override
  public Executor getAsyncExecutor() {
    final ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutor();

    taskExecutor.setMaxPoolSize(5);
    taskExecutor.setThreadNamePrefix("AsyncExecutor-");
    // Thread.MIN_PRIORITY + 1 is priority 2 on the 1 to 10 scale, below normal threads.
    taskExecutor.setThreadPriority(Thread.MIN_PRIORITY + 1);

    // The container does not manage this executor, so initialize() must be called here. Without
    // it, submitting a task throws IllegalStateException.
    taskExecutor.initialize();

    return taskExecutor;
  }

  @Override
  public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
    // Spring calls this only for exceptions from void @Async methods. The method and params
    // arguments are ignored and only the exception is logged.
    return (ex, method, params) -> {
      log.error("L45421 : Exception in async method.", ex);
    };
  }

  @Override
  public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
    // Scheduled tasks run on the two-thread pool from taskExecutor(), not on the five-thread
    // taskScheduler bean. setScheduler accepts that pool because at run time it is a
    // ScheduledExecutorService.
    taskRegistrar.setScheduler(taskExecutor());
  }

  @Bean
  public TaskScheduler taskScheduler() {
    ThreadPoolTaskScheduler pool = new ThreadPoolTaskScheduler();
    pool.setPoolSize(5);
    return pool;
  }

  @Bean
  public Executor taskExecutor() {
    // Declared as Executor, but the instance is a ScheduledExecutorService with two core threads.
    // configureTasks depends on that runtime type.
    return Executors.newScheduledThreadPool(2);
  }

  @Bean
  public FileServiceInternal getFileService(FileSource impl) {
    return new FileServiceImpl(impl);
  }

  @Bean
  public EslFileService getEslFileService(FileServiceInternal internal) {
    return new EslFileServiceImpl(internal);
  }

  @Bean
  public ESLFieldGenerator getEslFieldGenerator(GlobalParameterFactory globalParameterFactory,
                                                FlashLedKeepAliveService flashLedKeepAliveService,
                                                EslLicenseService eslLicenseService,
                                                EslAlertService eslAlertService) {
    // The rules and conversion factories are created here rather than injected, so they are not
    // container beans.
    return new ESLFieldGenerator(new RulesFactoryImpl(), new ConversionFactoryImpl(), globalParameterFactory, flashLedKeepAliveService,
            eslLicenseService, eslAlertService);
  }

  @Bean
  public EslImage getEslImage(EslFileService eslFileService, GlobalParameterFactory globalParameterFactory) {
    return new EslImageImpl(eslFileService);
  }

  @Bean
  public PasswordEncoder getPasswordEncoder() {
    return new BCryptPasswordEncoder();
  }

  private List<LdapConfiguration> getLdapConfigurations() {

    List<LdapConfiguration> configurations = new ArrayList<LdapConfiguration>();
    ObjectMapper mapper = new ObjectMapper();

    // Try-with-resources closes the result set, the statement and the connection even when a row
    // fails to parse.
    try(Connection connection = getDataSource().getConnection();
        CallableStatement statement = connection.prepareCall("SELECT CONFIGURATION FROM um_configuration WHERE TYPE=?;")) {

      statement.setString(1, "LDAP");
      try (ResultSet resultSet = statement.executeQuery()) {

        while (resultSet.next()) {
          // Each CONFIGURATION clob is parsed as JSON into one LdapConfiguration. The list keeps
          // row order.
          configurations.add(mapper.readValue(resultSet.getClob(1).getCharacterStream(), LdapConfiguration.class));
        }
      }
    } catch (IOException | SQLException e) {
      // Any SQL or parse failure ends the loop and is only logged, and configurations parsed
      // before it are kept. For example, with three rows and a bad second row, only the first is
      // returned. With no rows or no connection, the list is empty.
      log.error("L45444 : Error getting the login provider configuration.", e);
    }

    return configurations;
  }

  @Bean
  public BeanFactoryPostProcessor getBeanFactoryPostProcessor() {
    // Runs after bean definitions are loaded and before ordinary beans are created.
    return configurableListableBeanFactory -> {

      //execute flyway migration
      executeFlywayMigration(configurableListableBeanFactory.getBean(DataSource.class));

      // The migration runs first, so the LDAP query sees the migrated schema. The counter starts
      // at 1, giving names such as ldapGroupProvider1 and ldapUserProvider1 for the first row.
      int counter = 1;
      for (LdapConfiguration configuration : getLdapConfigurations()) {

        LdapGroupProvider ldapGroupProvider = new LdapGroupProvider();
        ldapGroupProvider.setConfiguration(configuration);
        // registerSingleton adds the object as it is, without autowiring or post-processing, and
        // throws if the name is already taken. The counter keeps each name unique.
        configurableListableBeanFactory.registerSingleton("ldapGroupProvider" + counter, ldapGroupProvider);

        LdapUserProvider ldapUserProvider = new LdapUserProvider();
        // The group provider and user provider from one row share the same configuration instance.
        ldapUserProvider.setConfiguration(configuration);
        configurableListableBeanFactory.registerSingleton("ldapUserProvider" + counter, ldapUserProvider);

        ++counter;
      }
    };

  }
}

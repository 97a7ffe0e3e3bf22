/*
 * Wires a smaller Spring context with the same database setup as AppConfig. A separate DbConfig
 * context supplies the DBConfigController and the DataSource, which back a JPA entity manager
 * factory and a Hibernate-dialect transaction manager, and scanning covers se.tortevio. It adds
 * beans for file access, images, field generation, password encoding and system fonts. Its bean
 * factory post-processor only runs the inherited Flyway step, registering no LDAP providers.
 */
package se.tortevio.bootloader;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.hibernate4.HibernateExceptionTranslator;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.vendor.HibernateJpaDialect;
import org.springframework.scheduling.TaskScheduler;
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
import se.tortevio.eslalert.EslAlertService;
import se.tortevio.eslconfig.ESLFieldGenerator;
import se.tortevio.eslconfig.factories.ConversionFactoryImpl;
import se.tortevio.eslconfig.factories.GlobalParameterFactory;
import se.tortevio.eslconfig.factories.RulesFactoryImpl;
import se.tortevio.esllicense.EslLicenseService;
import se.tortevio.jpa.PricerEntityManagerFactory;
import se.tortevio.pricerlabel.service.FlashLedKeepAliveService;
import se.tortevio.systemfonts.SystemFontService;
import se.tortevio.systemfonts.SystemFontServiceImpl;

@Configuration
@EnableTransactionManagement
@ComponentScan(value = { "se.tortevio" }, excludeFilters = { @ComponentScan.Filter(Configuration.class) })
@EnableJpaRepositories(value = "se.tortevio.**.repositories")
public class AppConfigPrc extends FlywayMigration implements TransactionManagementConfigurer {

  // Created when this object is constructed. Its beans reach this context only through the two
  // accessor beans below.
  private final AnnotationConfigApplicationContext dbCtx =
          new AnnotationConfigApplicationContext(DbConfig.class);

  @Bean(name = "DBConfigController")
  public DBConfigController getDBConfigController() {
    return dbCtx.getBean(DBConfigController.class);
  }

  @Bean
  public DataSource getDataSource() {
    return dbCtx.getBean(DBConnectionManager.class);
  }

  // The DBConfigController bean named here must exist before the entity manager factory is built.
  @Bean
  @DependsOn("DBConfigController")
  public EntityManagerFactory entityManagerFactory() {
    return new PricerEntityManagerFactory();
  }

  @Override
  public PlatformTransactionManager annotationDrivenTransactionManager() {
    // Because the call goes through the container, this returns the same singleton as the
    // transactionManager bean.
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

  @Bean
  public TaskScheduler taskScheduler() {
    // A TaskScheduler bean is declared, but its factory method returns null, so no scheduler pool
    // is created in this configuration.
    return null;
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
    // The rules and conversion factories are built here rather than injected, as in AppConfig.
    return new ESLFieldGenerator(new RulesFactoryImpl(), new ConversionFactoryImpl(), globalParameterFactory,
            flashLedKeepAliveService, eslLicenseService, eslAlertService);
  }

  @Bean
  public EslImage getEslImage(EslFileService eslFileService, GlobalParameterFactory globalParameterFactory) {
    return new EslImageImpl(eslFileService);
  }

  @Bean
  public PasswordEncoder getPasswordEncoder() {
    return new BCryptPasswordEncoder();
  }

  @Bean
  public BeanFactoryPostProcessor getBeanFactoryPostProcessor(){
    return configurableListableBeanFactory -> {
      // Runs before ordinary beans are created, so the migration finishes before JPA and
      // repository beans use the DataSource.
      executeFlywayMigration(configurableListableBeanFactory.getBean(DataSource.class));
    };
  }

  @Bean
  public SystemFontService getSystemFontService() {
    // SystemFontService is declared as a bean only in this configuration, not in AppConfig.
    return new SystemFontServiceImpl();
  }
}

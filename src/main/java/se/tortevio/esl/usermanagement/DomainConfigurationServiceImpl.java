/*
 * Persists LDAP domain configurations as JSON text in ProviderConfigurationEntity rows tagged
 * LDAP, and turns rows back into LdapConfiguration objects. Reads go through convertToModel, which
 * copies the row id into the model and yields null when the JSON cannot be read. The full listing
 * always puts a built-in LocalConfiguration first, and that entry is not stored. Connection tests
 * are handed to a tester that a factory picks for the given configuration.
 */
package se.tortevio.esl.usermanagement;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.esl.usermanagement.providers.ConnectionStatus;
import se.tortevio.esl.usermanagement.providers.ConnectionTester;
import se.tortevio.esl.usermanagement.providers.ConnectionTesterFactory;
import se.tortevio.esl.usermanagement.providers.ProviderConfiguration;
import se.tortevio.esl.usermanagement.providers.ldap.LdapConfiguration;
import se.tortevio.esl.usermanagement.providers.local.LocalConfiguration;
import se.tortevio.jpa.entity.usermanagement.ProviderConfigurationEntity;
import se.tortevio.jpa.repositories.usermanagement.ProviderConfigurationRepository;

@Service("DomainConfigurationService")
public class DomainConfigurationServiceImpl implements DomainConfigurationService {

    private static final Logger log = LogManager.getLogger(DomainConfigurationServiceImpl.class);

    private final ProviderConfigurationRepository configurationRepository;
    private ObjectMapper objectMapper;
    private ConnectionTesterFactory connectionTesterFactory;

    @Autowired
    public DomainConfigurationServiceImpl(ProviderConfigurationRepository configurationRepository,
            ConnectionTesterFactory connectionTesterFactory) {
        this.configurationRepository = configurationRepository;
        this.connectionTesterFactory = connectionTesterFactory;
        objectMapper = new ObjectMapper();
        // Lets stored JSON carry fields that LdapConfiguration does not know, without failing
        // deserialization.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Transactional(readOnly = true)
    @Override
    public List<ProviderConfiguration> getAllDomainConfigurations() {
        // Rows whose JSON cannot be read are dropped from the list instead of failing the whole
        // call.
        List<ProviderConfiguration> list = StreamSupport.stream(configurationRepository.findAll().spliterator(), false)
                .map(this::convertToModel).filter(Objects::nonNull).collect(Collectors.toList());
        // Added after filtering, so the local entry sits at index 0 even when no rows are stored.
        list.add(0, new LocalConfiguration());
        return list;
    }

    @Transactional(readOnly = true)
    @Override
    public ProviderConfiguration getDomainConfiguration(Long id) {
        ProviderConfigurationEntity entity = configurationRepository.findOne(id);
        // A missing id gives null, and so does a row whose JSON fails to parse.
        return entity == null ? null : convertToModel(entity);
    }

    @Transactional
    @Override
    public LdapConfiguration createLdapDomainConfiguration(LdapConfiguration configuration) {
        String json;
        try {
            json = objectMapper.writeValueAsString(configuration);
        } catch (JsonProcessingException e) {
            throw new PricerRuntimeException("Could not serialize.", e);
        }
        // A null id makes the save insert a new row, and the returned model carries the generated
        // id.
        ProviderConfigurationEntity entity = new ProviderConfigurationEntity(null, LDAP, json);
        return convertToModel(configurationRepository.save(entity));
    }

    @Transactional
    @Override
    public LdapConfiguration updateLdapDomainConfiguration(LdapConfiguration configuration) {
        String json;
        try {
            json = objectMapper.writeValueAsString(configuration);
        } catch (JsonProcessingException e) {
            throw new PricerRuntimeException("Could not serialize.", e);
        }
        // Reusing the configuration's id makes the save overwrite that row's whole JSON with this
        // configuration.
        ProviderConfigurationEntity entity = new ProviderConfigurationEntity(configuration.getId(), LDAP, json);

        return convertToModel(configurationRepository.save(entity));
    }

    @Transactional
    @Override
    public void deleteDomainConfiguration(Long id) {
        configurationRepository.delete(id);
    }

    @Transactional(readOnly = true)
    @Override
    public ConnectionStatus testConnection(ProviderConfiguration configuration) {
        // When the factory yields no tester for the configuration, the result is UNKNOWN_ERROR.
        return connectionTesterFactory.create(configuration).map(ConnectionTester::testConnection)
                .orElse(ConnectionStatus.UNKNOWN_ERROR);
    }

    /**
     * Every row is read as LdapConfiguration, whatever its type column holds.
     */
    private LdapConfiguration convertToModel(ProviderConfigurationEntity entity) {
        try {
            LdapConfiguration ldapConfiguration = objectMapper
                    .readValue(entity.getConfiguration(), LdapConfiguration.class);
            // The row id replaces any id that the JSON carried.
            ldapConfiguration.setId(entity.getId());
            return ldapConfiguration;
        } catch (IOException e) {
            log.error("L45446 : Deserialization failed.", e);
            return null;
        }
    }
}

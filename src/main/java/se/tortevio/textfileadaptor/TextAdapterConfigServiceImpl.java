/*
 * Stores text adapter configurations through TextAdapterRepository: listing, creating, updating
 * and deleting them, plus a JSON bulk import. The import reads a JSON array of configurations and
 * links each property back to its parent. It then splits the configurations by alias against the
 * stored ones: new aliases are inserted, and existing ones replace the stored row by deleting it
 * and then saving. The write methods run in Spring transactions.
 */
package se.tortevio.textfileadaptor;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.jpa.entity.TextAdapterConfiguration;
import se.tortevio.jpa.repositories.TextAdapterRepository;

@Service("TextAdapterConfigService")
public class TextAdapterConfigServiceImpl implements TextAdapterConfigService {

    private static final Logger log = LogManager.getLogger(TextAdapterConfigServiceImpl.class);

    private TextAdapterRepository repo;

    @Autowired
    public TextAdapterConfigServiceImpl(TextAdapterRepository repo) {
        this.repo = repo;
    }

    @Override
    public List<TextAdapterConfiguration> getAllConfigurations() {
        return repo.findAll();
    }

    @Override
    @Transactional
    public void importFromInputStream(InputStream inputStream) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            // The TypeReference tells Jackson to build a list of TextAdapterConfiguration from a
            // JSON array.
            List<TextAdapterConfiguration> textAdapterConfigurations = mapper.readValue(inputStream, new TypeReference<List<TextAdapterConfiguration>>() {});

            // need to restore the parent after import for each property
            textAdapterConfigurations.forEach(t -> t.getProperties().forEach(p -> p.setConfiguration(t)));

            mergeWithExisting(textAdapterConfigurations);

        } catch (IOException e) {
            // A read or parse error is printed and nothing is saved.
            e.printStackTrace();
        }
    }

    @Override
    @Transactional
    public void deleteConfiguration(long id) {
        repo.deleteById(id);
    }

    @Override
    @Transactional
    public Long saveConfiguration(ConfigData configuration) {
        TextAdapterConfiguration textAdapterConfiguration = new TextAdapterConfiguration(configuration);
        return repo.save(textAdapterConfiguration).getId();
    }

    @Override
    @Transactional
    public void updateConfiguration(ConfigData configuration) {
        long tabId = configuration.getTabId();
        // The tab's field properties are removed first, then the loaded entity is updated in
        // place. Because the entity is managed, the changes are written when the transaction
        // commits, without an explicit save.
        repo.removeFieldProperties(tabId);

        TextAdapterConfiguration textAdapterConfiguration = repo.findOne(tabId);

        // need to update this manually
        textAdapterConfiguration.update(configuration);
    }

    private void mergeWithExisting(List<TextAdapterConfiguration> textAdapterConfigurations) {
        List<TextAdapterConfiguration> dbConfigurations = repo.findAll();

        // Key true holds configurations whose alias already exists in the database, and key false
        // holds new ones; StringUtils.equals treats two null aliases as equal. partitioningBy
        // always fills both keys, so neither get below returns null.
        final Map<Boolean, List<TextAdapterConfiguration>> isConfigurationImported = textAdapterConfigurations.stream()
                .collect(Collectors.partitioningBy(tac ->  dbConfigurations.stream()
                        .anyMatch(dbTac -> StringUtils.equals(dbTac.getAlias(), tac.getAlias())))
                );

        List<TextAdapterConfiguration> notExisingConfigurations = isConfigurationImported.get(false);
        List<TextAdapterConfiguration> existingConfigurations = isConfigurationImported.get(true);

        // should be inserted
        repo.save(notExisingConfigurations);

        // update existing
        update(existingConfigurations);
    }

    private void update(List<TextAdapterConfiguration> textAdapterConfiguration) {
        for (TextAdapterConfiguration tac : textAdapterConfiguration) {
            repo.deleteByAlias(tac.getAlias());
            // Flushing the delete before saving makes the old row with this alias go before the
            // replacement is inserted.
            repo.flush();
            repo.save(tac);
        }
    }

}

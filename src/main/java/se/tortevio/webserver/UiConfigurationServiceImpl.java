/*
 * Stores UI configuration as one repository row per value and rebuilds grouped configuration
 * objects when reading. Reads group rows by category and key, or fetch one enum-named entry and
 * fall back to the enum constant when no row exists. Full saves delete every row and write each
 * value as its own row with a per-entry index. JSON import inserts entries whose key is new and
 * replaces all rows of keys that already exist. The filter and flag getters build on the
 * single-entry lookup.
 */
package se.tortevio.webserver;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.commons.web.UiConfiguration;
import se.tortevio.commons.web.UiConfigurationEnum;
import se.tortevio.jpa.repositories.UiConfigurationRepository;
import se.tortevio.r3_3.remote.web.RemoteUiConfig;

@Service("UiConfigurationService")
public class UiConfigurationServiceImpl implements UiConfigurationServiceInternal {
    private static final Logger log = LogManager.getLogger(UiConfigurationServiceImpl.class);

    private final UiConfigurationRepository repo;

    @Autowired
    public UiConfigurationServiceImpl(UiConfigurationRepository repository) {
        repo = repository;
    }

    @Override
    public List<UiConfiguration> getUiConfiguration() {
        // Sorting by ordinal keeps the values inside each group in stored order, because rows are
        // appended to their group in iteration order.
        Iterable<se.tortevio.jpa.entity.UiConfiguration> all = repo.findAll(new Sort("ordinal"));

        // Rows sharing category and key are grouped into one config with multiple values
        HashMap<String, RemoteUiConfig> configMap = new HashMap<>();

        for (se.tortevio.jpa.entity.UiConfiguration el : all) {
            // The category name and key joined by a bar, e.g. "A|k". The same key under two
            // categories gives two separate groups.
            String key = el.getCategory().name() + "|" + el.getKey();

            RemoteUiConfig remoteValue = configMap.get(key);
            if (remoteValue == null) {
                RemoteUiConfig remoteUiConfig = new RemoteUiConfig();
                remoteUiConfig.setCategory(el.getCategory());
                remoteUiConfig.setKey(el.getKey());

                // A mutable list is needed because later rows with the same category and key
                // append to it.
                remoteUiConfig.setValue(new ArrayList<>(Collections.singletonList(el.getValue())));

                configMap.put(key, remoteUiConfig);
            } else {
                ArrayList<String> value = remoteValue.getValue();
                value.add(el.getValue());
                remoteValue.setValue(value);
            }
        }

        // HashMap order is not the ordinal order, so the order of configurations in the result is
        // not defined; only the values inside each one are ordered.
        return new ArrayList<>(configMap.values());
    }

    @Override
    @Transactional
    public void saveUiConfiguration(List<? extends UiConfiguration> uiConfig) {
        // Every row is removed, not only those being saved. Under @Transactional a runtime failure
        // during the saves also undoes this delete.
        repo.deleteAll();

        for (UiConfiguration el : uiConfig) {
            // The index restarts at 0 for each configuration, so values ["x","y"] are saved with 0
            // and 1.
            int i = 0;
            for (String val : el.getValue()) {
                repo.save(new se.tortevio.jpa.entity.UiConfiguration(el, val, i++));
            }
        }
    }

    @Override
    public UiConfiguration getUiConfiguration(UiConfigurationEnum configuration) {
        // The category is matched by its enum name, as a string.
        List<se.tortevio.jpa.entity.UiConfiguration> result = repo.findByKeyAndCategory(configuration.getKey(), configuration.getCategory().name());
        if (result.isEmpty()) {
            // With no stored rows, the enum constant itself is returned as the configuration, with
            // whatever values it carries.
            return configuration;
        }
        RemoteUiConfig uic = new RemoteUiConfig();
        uic.setCategory(configuration.getCategory());
        uic.setKey(configuration.getKey());

        // Values keep the order in which the repository returns the rows; this query passes no
        // sort.
        uic.setValue(new ArrayList<>(result.stream().map(se.tortevio.jpa.entity.UiConfiguration::getValue).collect(Collectors.toList())));

        return uic;
    }

    @Override
    @Transactional
    public void importFromInputStream(InputStream inputStream) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // The stream must hold a JSON array of entity objects. An IOException is printed and
            // swallowed, so no rows are changed and the caller is not told.
            List<se.tortevio.jpa.entity.UiConfiguration> uiConfigurations = objectMapper.readValue(inputStream, new TypeReference<List<se.tortevio.jpa.entity.UiConfiguration>>() {
            });
            mergeWithExisting(uiConfigurations);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void mergeWithExisting(List<se.tortevio.jpa.entity.UiConfiguration> uiConfigurations) {
        List<se.tortevio.jpa.entity.UiConfiguration> existing = repo.findAll();
        // Entries are matched on key alone, ignoring category. StringUtils.equals also treats two
        // null keys as equal.
        Map<Boolean, List<se.tortevio.jpa.entity.UiConfiguration>> partitioned = uiConfigurations.stream().collect(Collectors.partitioningBy(newElement ->
                existing.stream().anyMatch(existingElement -> StringUtils.equals(existingElement.getKey(), newElement.getKey()))));

        // partitioningBy always fills both the true and false entries, so neither list is null,
        // though either may be empty.
        List<se.tortevio.jpa.entity.UiConfiguration> insertList = partitioned.get(false);
        List<se.tortevio.jpa.entity.UiConfiguration> updateList = partitioned.get(true);

        repo.save(insertList);
        update(updateList);
    }

    private void update(List<se.tortevio.jpa.entity.UiConfiguration> updateList) {
        // The set makes each key get deleted once, even when the import holds several values for
        // it.
        Set<String> keys = updateList.stream().map(se.tortevio.jpa.entity.UiConfiguration::getKey).collect(Collectors.toSet());
        // All existing rows with the key are deleted, including values absent from the import,
        // before the imported rows are saved in their place.
        keys.forEach(repo::deleteByKey);
        repo.save(updateList);
    }

    @Override
    public List<se.tortevio.jpa.entity.UiConfiguration> getAllFromDb() {
        return repo.findAll();
    }

    @Override
    public Map<String, String> getItemIdFilters() {
        // Values are read as alternating key and value, e.g. ["A","x","B","y"] gives {A=x, B=y}.
        // An odd count yields an empty map, and a repeated key keeps its last value.
        String[] filters = getUiConfiguration(UiConfigurationEnum.ITEM_ID_FILTERS).getValue().toArray(new String[0]);
        Map<String, String> map = new HashMap<>();
        if (filters.length % 2 == 0) {
            for (int i = 0; i < filters.length; i += 2) {
                map.put(filters[i], filters[i + 1]);
            }
        }
        return map;
    }

    @Override
    public Map<String, String> getPadWithLeadingZerosRules() {
        // Same pairing as the item ID filters: an odd number of values gives an empty map.
        String[] filters = getUiConfiguration(UiConfigurationEnum.PAD_WITH_LEADING_ZEROS).getValue().toArray(new String[0]);
        Map<String, String> map = new HashMap<>();
        if (filters.length % 2 == 0) {
            for (int i = 0; i < filters.length; i += 2) {
                map.put(filters[i], filters[i + 1]);
            }
        }
        return map;
    }

    @Override
    public boolean isTruncateLeadingZeros() {
        // Only the first value is read; parseBoolean returns true only for "true", ignoring case,
        // and false for anything else, including null.
        return Boolean.parseBoolean(getUiConfiguration(UiConfigurationEnum.TRUNCATE_LEADING_ZEROS).getValue().get(0));
    }

}

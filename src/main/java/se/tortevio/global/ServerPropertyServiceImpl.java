package se.tortevio.global;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.general.GlobalParameter;
import se.tortevio.jpa.entity.GlobalParameterEntity;
import se.tortevio.jpa.repositories.GlobalParameterRepository;
import se.tortevio.serverapi.enums.ViolationType;
import se.tortevio.serverapi.exception.ApiConstraintViolationException;

/**
 * Loads every parameter at construction and serves reads from the in-memory Properties; writes go
 * to both the repository and memory.
 */
@Service("ServerPropertyService")
public class ServerPropertyServiceImpl implements ServerPropertyServiceInternal {

	private static final Logger log = LogManager.getLogger(ServerPropertyServiceImpl.class);
	private final GlobalParameterRepository globalParameterRepository;
	private Properties properties;

	@Autowired
    public ServerPropertyServiceImpl(GlobalParameterRepository globalParameterRepository) {
        this.globalParameterRepository = globalParameterRepository;
        
        // Read from database
        reload();
    }

    /**
     * Leaves the repository null and never calls reload(), so properties stays null.
     */
    protected ServerPropertyServiceImpl() {
    	globalParameterRepository = null;
    }
	/**
	 * Gets a property from the properties with the specified key.
	 * The method returns null if the property is not found.
	 * @param key the key of the property
	 * @return the specified property
	 */
	@Override
	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	/**
	 * Gets a property from the properties with the specified key. The method
	 * returns defaultValue if the property is not found.
	 * @param key the key of the property
	 * @param defaultValue the value returned if the property is not found.
	 * @return the specified property
	 */
	@Override
	public String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	/**
	 * Sets a property with the specified key and value.
	 * @param key the key of the property
	 * @param value the value of the property
	 * @return the previous value of the property, or null if it did not have one
	 */
	@Override
	@Transactional
	public Object setProperty(String key, String value) {		
		if (Strings.isNullOrEmpty(key)) {
			log.error("L66031 : Property key must be specified");
			throw new IllegalArgumentException("Property key must be specified");
		}
		
		// Properties is a Hashtable, so a null value throws NullPointerException before anything
		// is saved.
		Object previousValue = properties.setProperty(key, value);
		GlobalParameterEntity globalparameter = new GlobalParameterEntity(key,value);
		globalParameterRepository.save(globalparameter);
		return previousValue;
	}

	/**
	 * Reloads all the global params from the database
	 */
	@Override
	public void reload() {
		// Built separately and swapped in by one assignment, so the old set stays in use until the
		// new one is complete. A null parameter name or value from the database makes put throw.
		Properties newProps = new Properties();
		
		for (GlobalParameterEntity globalParam : globalParameterRepository.findAll()) {
			newProps.put(globalParam.getParameter(), globalParam.getValue());
		}
		
		properties = newProps;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<GlobalParameter> getAllGlobalParameters() {
		
		List<GlobalParameter> list = properties.entrySet().stream().map(entry -> new GlobalParameter(entry.getKey(), entry.getValue())).collect(
				Collectors.toList());
		
		// Sorted by key, then copied into an ImmutableList so callers cannot change the result.
		Collections.sort(list, (a, b) -> a.getKey().compareTo(b.getKey()));
		
		return ImmutableList.copyOf(list);
			
	}

	@Override
    @Transactional
	public void setGlobalParameters(List<GlobalParameter> list) throws ApiConstraintViolationException {
		
		// An empty list is accepted and clears every stored parameter.
		if (list == null) {
			log.error("L66030 : Parameter List must be specified");
			throw new IllegalArgumentException("Parameter List must be specified");
		}
		
		// Duplicates are checked before the repository is touched, so a rejected list leaves the
		// stored parameters unchanged.
		Set<String> keys=new HashSet<>();
		for(GlobalParameter gp : list) {
			if(!keys.add(gp.getKey())) {
				throw new ApiConstraintViolationException("Duplicate key", ViolationType.ERROR_DUPLICATE_GLOBAL_PARAMETER);
			}
		}
		List<GlobalParameterEntity> globalparams = new ArrayList<>(list.size());
		
		globalparams.addAll(list.stream().
				map(param -> new GlobalParameterEntity(param.getKey(), param.getValue())).
				collect(Collectors.toList()));
		
		this.globalParameterRepository.deleteAll();
        // The delete and the save both run inside this @Transactional method. The reload
        // afterwards makes memory match the stored list exactly.
        this.globalParameterRepository.save(globalparams);
	
        // This will update the local properties
        this.reload();
	}
	
}

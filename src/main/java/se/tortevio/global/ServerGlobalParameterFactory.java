/*
 * Exposes the global parameters held by the injected property service, both as a key-to-value map
 * and as a sorted list of keys. Each call rebuilds the map from a fresh parameter list, and the
 * name list is derived from that map.
 */
package se.tortevio.global;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.general.GlobalParameter;
import se.tortevio.eslconfig.factories.GlobalParameterFactory;

@Component("GlobalParameterFactory")
public class ServerGlobalParameterFactory implements GlobalParameterFactory {

	@Autowired
    private ServerPropertyServiceInternal serverProperty;

	@Override
	public Map<String, String> getGlobalParameterMap() {
		List<GlobalParameter> list = serverProperty.getAllGlobalParameters();
		
		Map<String, String> map = new HashMap<>();
		
		for(GlobalParameter param : list) {
			// If a key repeats, the later entry's value overwrites the earlier one.
			map.put(param.getKey(), param.getValue());
		}
		
		return map;
	}

	@Override
	public List<String> getGlobalParameterNames() {
		List<String> list = new ArrayList<>(getGlobalParameterMap().keySet());
		// The keys are sorted in natural String order.
		Collections.sort(list);
		return list;
	}

}

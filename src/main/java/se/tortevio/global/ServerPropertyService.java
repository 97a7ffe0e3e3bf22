package se.tortevio.global;

import java.util.List;

import se.tortevio.basesupport.pojo.general.GlobalParameter;
import se.tortevio.serverapi.exception.ApiConstraintViolationException;

/**
 * The ServerPropertyService interface is used to set/get parameters that should be available
 * globally by modules within the server.
 */
public interface ServerPropertyService {

    /**
     * Replaces all Global Parameters with the given list
     */
	void setGlobalParameters(List<GlobalParameter> list) throws ApiConstraintViolationException;
	
	/**
	 * Gets all Global Parameters
	 * @return List of Global Parameters
	 */
	List<GlobalParameter> getAllGlobalParameters();
	
}

/*
 * Names under which the base station and base station type queries are registered.
 */
package se.tortevio.jpa.entity;

public interface InfrastructureManagementQueries {
	String FIND_ALL_BASESTATIONS 				= "InfrastructureManagementQueries.FindAllBasestations";
	String FIND_ALL_BASESTATION_TYPES 			= "InfrastructureManagementQueries.FindAllBasestationTypes";
}

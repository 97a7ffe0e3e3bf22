/*
 * Coarse areas that each Permission is assigned to through its category.
 */
package se.tortevio.esl.usermanagement.models;

public enum PermissionCategory {

	ESL_MANAGEMENT,
	PRINT,
	SMART_POSTER,
	POSITIONING,
	ADMINISTRATION,
	CONFIGURATION,
	SOLUTIONS

}

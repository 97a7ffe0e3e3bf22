/*
 * Enumerates the access rights that user management checks, each tied to a message-key string and
 * a PermissionCategory. User.hasPermission gathers the permissions of a user's groups into a set
 * and tests a constant against it. Jackson writes each constant as an object and reads it back
 * through fromNode, using only its name field.
 */
package se.tortevio.esl.usermanagement.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * OBJECT shape makes Jackson emit the getters (name, messageProperty, category) as a JSON object
 * rather than a bare constant string, which is why getName and fromNode exist.
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum Permission {

	/**
	 * A constant's category comes only from its second argument, not from the commented block it
	 * sits in; for example PAGE_CONFIGURATION_EXPORT is listed among administration pages but is
	 * CONFIGURATION.
	 */
	ROLE_USER_MANAGEMENT		("permission.ROLE_USER_MANAGEMENT", 		PermissionCategory.ADMINISTRATION),

	// Items screen
	PAGE_LINK_ESL				("action.linkESL", 							PermissionCategory.ESL_MANAGEMENT),
	PAGE_UNLINK_ESL				("action.unlinkESL", 						PermissionCategory.ESL_MANAGEMENT),
	PAGE_LINK_ITEM_BATCH		("action.linkItemBatch", 					PermissionCategory.ESL_MANAGEMENT),
	PAGE_REPORTS				("action.reports", 							PermissionCategory.ESL_MANAGEMENT),
	PAGE_MANAGE_IR_KEY			("action.manageIRKey", 						PermissionCategory.ESL_MANAGEMENT),
	PAGE_ESL_CONFIG				("action.eslConfig", 						PermissionCategory.ESL_MANAGEMENT),
	PAGE_SEARCH					("task.search",								PermissionCategory.ESL_MANAGEMENT),

	// Printing screen
	PAGE_BATCH_PRINT			("action.printNew", 						PermissionCategory.PRINT),
	PAGE_SINGLE_PRINT			("action.printSingle", 						PermissionCategory.PRINT),
	PAGE_BATCH_REPRINT			("action.printBatches", 					PermissionCategory.PRINT),
	PAGE_PRINT_CONFIG			("action.printConfig", 						PermissionCategory.PRINT),

	// Administration screen
	PAGE_STATUS_SIMPLE			("action.statusSimple", 					PermissionCategory.ADMINISTRATION),

	PAGE_PICKING				("action.pickLists", 						PermissionCategory.SOLUTIONS),
	PAGE_MERCHANDISING			("action.merchandising", 					PermissionCategory.SOLUTIONS),

	
	// Smart Posters screen
    PAGE_POSTERS				("action.posters", 							PermissionCategory.SMART_POSTER),
    PAGE_POSTER_CONFIG			("action.posterConfiguration", 				PermissionCategory.SMART_POSTER),

	// Extended Architecture
	PAGE_CLOUD_CONFIG 			("action.cloudConfig",						PermissionCategory.CONFIGURATION),
	
	// Positioning
	PAGE_GEO_CONFIG				("action.geoConfig",						PermissionCategory.POSITIONING),
	
	// Administration screen
	PAGE_ADVANCED				("action.advanced", 						PermissionCategory.ADMINISTRATION),
	PAGE_BACKUP					("action.backup",							PermissionCategory.ADMINISTRATION),
	PAGE_CONFIGURATION_EXPORT	("action.configExport", 					PermissionCategory.CONFIGURATION),
	PAGE_VERSIONS				("action.versions", 						PermissionCategory.ADMINISTRATION),
	PAGE_VIEW_LOGS				("action.viewLogs", 						PermissionCategory.ADMINISTRATION),
	
	// Configuration page
	PAGE_INFRASTRUCTURE			("action.infra", 							PermissionCategory.CONFIGURATION),
	PAGE_ITEM_CONFIG			("action.itemConfig", 						PermissionCategory.CONFIGURATION),
	PAGE_JOB_CONFIG				("action.jobConfig", 						PermissionCategory.CONFIGURATION),
	PAGE_PDA_CONFIG				("action.pdaConfig", 						PermissionCategory.CONFIGURATION),
	PAGE_STORE_CONFIG			("action.storeConfiguration", 				PermissionCategory.CONFIGURATION),
	PAGE_TEXT_ADAPTER			("action.textAdapterConfig", 				PermissionCategory.CONFIGURATION),
	PAGE_WEB_PAGE_CONFIG		("action.webPageConfig", 					PermissionCategory.CONFIGURATION),
	
	// Configuration page's tab
	PAGE_GENERAL_SETTINGS		("action.generalSettings", 					PermissionCategory.CONFIGURATION),
	PAGE_GLOBAL_PARAMETERS		("action.globalParameters", 				PermissionCategory.CONFIGURATION),
	PAGE_LANGUAGES				("action.language", 						PermissionCategory.CONFIGURATION),
	PAGE_LICENSE				("action.license", 							PermissionCategory.CONFIGURATION),
	PAGE_LOG_SETTINGS			("action.logSettings", 						PermissionCategory.CONFIGURATION),
	PAGE_SYSTEM_PARAMETERS		("action.systemParameters", 				PermissionCategory.CONFIGURATION),
	PAGE_ARTICLE_GROUPS			("action.articleGroups",					PermissionCategory.POSITIONING),
		
	TASK_SAVE_PRINT_BATCHES		("task.savePrintBatches",					PermissionCategory.PRINT),
	TASK_SECURITY_CONFIG		("task.securityConfig",						PermissionCategory.CONFIGURATION),
	TASK_STATUS_ADVANCED    	("task.statusAdvanced",						PermissionCategory.ADMINISTRATION),
	TASK_STATUS_SYSTEM	    	("task.statusSystem",						PermissionCategory.ADMINISTRATION);

	/**
	 * Text key such as action.backup for PAGE_BACKUP, returned as-is by getMessageProperty.
	 */
	private final String messageProperty;
	private final PermissionCategory category;

	/**
	 * Reverses the OBJECT serialization by reading only the name field, so
	 * {"name":"PAGE_BACKUP","category":"PRINT"} still yields PAGE_BACKUP with its own
	 * ADMINISTRATION category. A node without name gives null, and a name matching no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	@JsonCreator
	public static Permission fromNode(JsonNode node) {
		if(node.has("name"))
			return Permission.valueOf(node.get("name").asText());
		else
			return null;
	}

	/**
	 * Exposes the constant name as a bean getter so the serialized object carries the name field
	 * that fromNode needs.
	 */
	public final String getName() {
		return name();
	}

	/**
	 * Enum constructors are implicitly private, so the listed constants are the only instances.
	 */
	Permission(String messageProperty, PermissionCategory category) {
		this.messageProperty = messageProperty;
		this.category = category;
	}

	public String getMessageProperty() {
		return messageProperty;
	}

	public PermissionCategory getCategory() {
		return category;
	}
}

/*
 * Holds one statement parameter as position, type code and value, with accessors, equals, hashCode
 * and toString generated by Lombok.
 */
package se.tortevio.dbaccess;

import java.beans.ConstructorProperties;

import lombok.Data;

@Data
public class PreparedStatementData {
	int position;
	int type;
	Object value;

	@ConstructorProperties({ "position", "type", "value" })
	public PreparedStatementData(int position, int type, Object value) {
		this.position = position;
		this.type = type;
		this.value = value;
	}
}
